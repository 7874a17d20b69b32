/*
 * A Runnable that, when run, sets the stored video URI on MediaActivity's static video view, so
 * the change can be posted to another thread.
 */
package application.productmedev;

import android.net.Uri;

class VideoUriSetter
  implements Runnable
{
  final MediaActivity activity;
  final Uri videoUri;

  VideoUriSetter(MediaActivity activity, Uri videoUri) {
    this.activity = activity;
    this.videoUri = videoUri;
  }
  
  public void run()
  {
    MediaActivity.mVideoView.setVideoURI(Uri.parse(String.valueOf(this.videoUri)));
  }
}
