/*
 * Sends one command string over a new TCP connection to a fixed address and port on a background
 * thread, closing the connection after a single write. The true or false result reaches an
 * onPostExecute that ignores it.
 */
package application.tvadvisor;

import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class TvAdvProcessCommand extends AsyncTask<String, Integer, Boolean> {


    @Override
    protected Boolean doInBackground(String... params) {

        try {

            Socket s = new Socket("10.255.255.1", 50505);    //creates a streaming socket
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

            bw.write(params[0]);

            bw.flush();
            bw.close();
            s.close();

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

}
