/*
 * Controls UPnP music playback: one shared instance selects the matching content directory, looks
 * up songs by category and name, starts them on a chosen renderer, and forwards play, pause, stop,
 * seek, volume and mute to the renderer command. Song lookup joins the yamahaMedia list to the
 * static songs list by title, and each successful lookup sets the active media used by next,
 * previous and progress updates. While playing, a handler polls the renderer each second, and
 * track and progress changes are pushed to the page's JavaScript. initialize must run before start
 * and the playback calls, since they use the controller and factory it creates.
 */
package upnp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import application.classlib.Apps.Yamaha.YamahaDevice;
import application.classlib.Apps.Yamaha.YamahaMedia;
import application.productmedev.MediaActivity;
import application.productmedev.MyApplication;

import com.google.gson.Gson;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.fourthline.cling.support.model.PositionInfo;

import upnp.droidupnp.controller.cling.Factory;
import upnp.droidupnp.controller.upnp.IUpnpServiceController;
import upnp.droidupnp.model.cling.didl.ClingDIDLItem;
import upnp.droidupnp.model.upnp.CallableContentDirectoryFilter;
import upnp.droidupnp.model.upnp.CallableRendererFilter;
import upnp.droidupnp.model.upnp.IFactory;
import upnp.droidupnp.model.upnp.IRendererCommand;
import upnp.droidupnp.model.upnp.IUpnpDevice;
import upnp.droidupnp.model.upnp.didl.IDIDLItem;

public class UpnpHelper {
    /**
     * Created once by getInst and kept in a static field, so later calls get the instance built
     * with the first Context they were given.
     */
    private static UpnpHelper mInstance = null;
    Context context;
    /**
     * Static and shared by all callers. It is set by initialize and used by the static
     * findDevices, so findDevices needs initialize to have run first.
     */
    public static IUpnpServiceController upnpServiceController;
    public static IFactory factory;
    private static final String TAG = "Main";
    ArrayList<YamahaMedia> yamahaMedia = new ArrayList<YamahaMedia>();
    YamahaMedia activeYamahaMedia;
    /**
     * Searched by title in findSong to turn the active media into a playable item; this class only
     * reads it.
     */
    public static ArrayList<ClingDIDLItem> songs = new ArrayList<ClingDIDLItem>();

    IUpnpDevice selectedServer;
    IUpnpDevice renderer;
    IRendererCommand rendererCommand ;
    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that created this
     * instance.
     */
    final Handler progressHandler = new Handler();
    /**
     * Reposts itself before each updateFull, so polling repeats every second until removeCallbacks
     * is called. Callers remove it before posting so only one loop runs.
     */
    final Runnable progressRunable = new Runnable() {
        @Override
        public void run() {
            progressHandler.postDelayed(this, 1000);
            rendererCommand.updateFull();
        }
    };

    private UpnpHelper(Context context){
        this.context = context;
    }

    /**
     * The context argument is used only on the first call; later calls ignore it.
     */
    public static UpnpHelper getInst(Context context){
        if(mInstance == null){
            mInstance = new UpnpHelper(context);
        }

        return mInstance;
    }

    /**
     * Creates the factory and service controller only when they are still null, then resumes the
     * controller with the given activity on every call.
     */
    public void initialize(MediaActivity mediaActivity){
        if(this.factory == null) {
            this.factory = new Factory();
        }

        if(this.upnpServiceController == null) {
            this.upnpServiceController = this.factory.createUpnpServiceController(mediaActivity);
        }

        this.upnpServiceController.resume(mediaActivity);
    }

    /**
     * Clears the renderer and the active song, so after a new list is loaded, next starts at its
     * first entry and previous at its last.
     */
    public void start(ArrayList<YamahaMedia> yamahaMedia){
        this.renderer = null;
        this.activeYamahaMedia = null;
        this.yamahaMedia = yamahaMedia;

        this.upnpServiceController.getServiceListener().refresh();
        ArrayList<IUpnpDevice> lst = this.upnpServiceController.getServiceListener().getFilteredDeviceList(new CallableContentDirectoryFilter());
        // There is no break, so if several directories match, the last one stays selected.
        for (IUpnpDevice device : lst) {
            if(device.getModelName().equals(MyApplication.getDevice()._ID)){
                //Found selected server
                this.selectedServer = device;
                this.upnpServiceController.setSelectedContentDirectory(device);
            }
        }

        // The browse runs with the new media list whether or not a matching directory was found.
        factory.createContentDirectoryCommand().browseWithoutUI("2$0", yamahaMedia);
    }

    /**
     * Exceptions from stopping playback or disconnecting are swallowed, so callers never see them.
     */
    public void stop(){
        try {
            this.stopMusic();
            if(this.upnpServiceController != null) {
                this.upnpServiceController.pause();
                // Invokes the disconnect callback directly, passing null.
                this.upnpServiceController.getServiceListener().getServiceConnexion().onServiceDisconnected(null);
            }
        }
        catch (Exception ex){

        }
    }

    /**
     * Needs both a renderer whose serial equals renderKey and whose model equals modelID, and a
     * song matching CategoryId and songName. If either is missing, nothing happens.
     */
    public void playMusic(String renderKey, String CategoryId, String songName, String modelID ){
        IUpnpDevice renderer = this.findDevice(renderKey, modelID);
        IDIDLItem song = findSong(CategoryId, songName);
        if (renderer != null && song != null) {
            this.upnpServiceController.setSelectedRenderer(renderer);
            // A fresh renderer command with a new state is made for each launch, replacing any
            // earlier one.
            this.rendererCommand = UpnpHelper.factory.createRendererCommand(UpnpHelper.factory.createRendererState());
            this.rendererCommand.launchItem(song);

            // Removing first keeps a single polling loop when a new song starts during playback.
            this.progressHandler.removeCallbacks(this.progressRunable);
            this.progressHandler.postDelayed(this.progressRunable, 1000);
        }
    }

    public void stopMusic(){
        if (this.rendererCommand != null) {
            this.rendererCommand.commandStop();
            this.progressHandler.removeCallbacks(this.progressRunable);
        }
    }

    /**
     * When isPause is true, playback resumes and the one-second polling restarts. When it is
     * false, playback pauses while polling keeps running.
     */
    public void pauseStartMusic(boolean isPause){
        if (this.rendererCommand != null) { // device exist
            if (isPause) {
                this.rendererCommand.commandPlay();
                this.progressHandler.removeCallbacks(this.progressRunable);
                this.progressHandler.postDelayed(this.progressRunable, 1000);
            } else { //pause
                this.rendererCommand.commandPause();
            }
        }
    }

    public void nextSong(){
        // With no active song, playback starts at index 0. At the last song it also starts over at
        // index 0. An empty list plays nothing.
        YamahaMedia nextMusic = this.yamahaMedia.isEmpty() ? null : this.yamahaMedia.get(0);
        if(this.activeYamahaMedia != null) {
            // If the active media is not in the list, indexOf gives -1, which passes the check
            // below so index 0 plays.
            int currentIndex = this.yamahaMedia.indexOf(this.activeYamahaMedia);
            if(currentIndex < this.yamahaMedia.size() - 1) {
                nextMusic = this.yamahaMedia.get(currentIndex + 1);
            }
        }

        if(nextMusic != null){
            IDIDLItem song = findSong(nextMusic.CategoryID, nextMusic.Name);
            if (song != null) { //found song
                // Launches on whatever renderer is already selected in the controller; the
                // progress polling is not restarted here.
                this.rendererCommand = UpnpHelper.factory.createRendererCommand(UpnpHelper.factory.createRendererState());
                this.rendererCommand.launchItem(song);

                // JSON-quoted so names with quotes cannot break the script
                String catId = new Gson().toJson(nextMusic.CategoryID);
                String name = new Gson().toJson(nextMusic.Name);
                // WebView calls must run on the UI thread, so the page update is posted through
                // runOnUiThread.
                MediaActivity.inst.runOnUiThread(() -> MediaActivity.inst.webView.loadUrl("javascript:setMusic(" + catId + "," + name + ")"));
            }

        }
    }

    public void previousSong(){
        // Wraps to the last entry when nothing is active or the current song is at index 0. An
        // empty list plays nothing.
        YamahaMedia previousMusic = this.yamahaMedia.isEmpty() ? null : this.yamahaMedia.get(this.yamahaMedia.size() - 1);
        if(this.activeYamahaMedia != null) {
            // An index of -1, when the active media is not in the list, fails this check, so the
            // last entry plays.
            int currentIndex = this.yamahaMedia.indexOf(this.activeYamahaMedia);
            if(currentIndex > 0) {
                previousMusic = this.yamahaMedia.get(currentIndex - 1);
            }
        }

        if(previousMusic != null){
            IDIDLItem song = findSong(previousMusic.CategoryID, previousMusic.Name);
            if (song != null) { //found song
                this.rendererCommand = UpnpHelper.factory.createRendererCommand(UpnpHelper.factory.createRendererState());
                this.rendererCommand.launchItem(song);

                // JSON-quoted so names with quotes cannot break the script
                String catId = new Gson().toJson(previousMusic.CategoryID);
                String name = new Gson().toJson(previousMusic.Name);
                MediaActivity.inst.runOnUiThread(() -> MediaActivity.inst.webView.loadUrl("javascript:setMusic(" + catId + "," + name + ")"));
            }

        }
    }

    public void seekSong(String value){
        if (this.rendererCommand != null) {
            this.rendererCommand.commandSeek(value);
        }
    }

    public void setVolume(int value){
        if (this.rendererCommand != null) {
            this.rendererCommand.setVolume(value);
        }
    }

    public void muteSong(boolean state){
        if (this.rendererCommand != null) {
            this.rendererCommand.setMute(state);
        }
    }

    public void updateSongPosition(PositionInfo positionInfo) {
        YamahaDurationInfo yamahaDurationInfo = new YamahaDurationInfo(positionInfo);

        if(MediaActivity.inst != null && MediaActivity.inst.webView != null ) {

            if(this.activeYamahaMedia.Duration != null){
                // Duration is read as milliseconds, so "215000" becomes 215 seconds and overrides
                // the renderer's value. A non-numeric value throws NumberFormatException.
                yamahaDurationInfo.durationSeconds = Long.parseLong(this.activeYamahaMedia.Duration) / 1000;
            }

            String json = new Gson().toJson(yamahaDurationInfo);
            // The JSON is passed inside single quotes, so the page receives it as a string rather
            // than an object.
            MediaActivity.inst.runOnUiThread(() -> MediaActivity.inst.webView.loadUrl("javascript:updateDurationProg('" + json + "')"));
        }
    }

    /**
     * Returns the first renderer whose serial number and model name both equal the given values,
     * or null. Devices missing either id are skipped.
     */
    private IUpnpDevice findDevice(String serialNumber, String modelID) {
        IUpnpDevice founded = null;

        Iterator<IUpnpDevice> iterator = upnpServiceController.getServiceListener().getFilteredDeviceList(
                    new CallableRendererFilter()).iterator();
        while (iterator.hasNext()){
            IUpnpDevice device = iterator.next();
            String model = device.getModelName();
            String serial =  device.getSerialNumber();
            boolean has_ids = serial != null && model != null;

            if (has_ids && device.getSerialNumber().equals(serialNumber) && device.getModelName().equals(modelID)) { //find wanted renderer
                founded = device;
                break;
            }
        }

        return founded;
    }

    /**
     * Works in two steps: it finds the media entry by name and category, then the first song whose
     * title equals that entry's Title. activeYamahaMedia changes only when both steps succeed;
     * otherwise the method returns null and the old value stays.
     */
    private IDIDLItem findSong(String CategoryID, String name){
        YamahaMedia founded = null;
        for (YamahaMedia media : this.yamahaMedia){
            if( media.Name.equals(name) && media.CategoryID.equals(CategoryID)){
                founded = media;
                break;
            }
        }
        if(founded != null){
            for (ClingDIDLItem item : this.songs){
                if (item.getTitle().equals(founded.Title)){
                    this.activeYamahaMedia = founded;
                    return item;
                }
            }
        }
        return null;
    }

    /*********** MUSIC TOOLS ********************************************/
    public static void findDevices(){
        // Keeps only renderers reported by Yamaha Corporation with a non-empty serial. No counts
        // kept devices only, so Yamaha, other, Yamaha gives No values 0 and 1.
        ArrayList<YamahaDevice> devices = new ArrayList<>();
        int no = 0;
        for (IUpnpDevice device : upnpServiceController.getServiceListener().getFilteredDeviceList(
                new CallableRendererFilter()))
        {
            if (device.getManufacturer().equals("Yamaha Corporation") && (device.getSerialNumber() != null && !device.getSerialNumber().equals(""))) {
                YamahaDevice yamahaDevice = new YamahaDevice();
                yamahaDevice.ID = null;
                yamahaDevice.PmDeviceID = null;
                yamahaDevice.Name = device.getModelName();
                yamahaDevice.Description = device.getFriendlyName();
                yamahaDevice.Code = device.getSerialNumber();
                yamahaDevice.No = no;
                yamahaDevice.HasIcon = false;
                yamahaDevice.IconPath = null;
                yamahaDevice.IconName = null;
                yamahaDevice.IconHash = null;
                yamahaDevice.IconType = null;
                yamahaDevice.ip = device.getIp();
                // Starts disabled; GetDevicesStatusAsync enables it after a non-empty status reply
                // and then sends the list to the page.
                yamahaDevice.Enabled = false;
                devices.add(yamahaDevice);

                no++;
            }
        }

        // Runs with no parameters because the task reads the list passed to its constructor.
        GetDevicesStatusAsync requestTask = new GetDevicesStatusAsync(devices);
        requestTask.execute();
    }

    /**
     * Tries the Wi-Fi connection address first, then the first IPv4 address on wlan0, then on
     * usb0, and finally returns the wildcard 0.0.0.0. Any exception gives null.
     */
    public static InetAddress getLocalIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            if(ipAddress != 0){
                // WifiManager packs the first octet into the low byte, so 0x0101A8C0 gives
                // 192.168.1.1.
                return InetAddress.getByName(String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff)));
            }

            InetAddress candidate = UpnpHelper.getLocalIpAdressFromIntf("wlan0");
            if (candidate != null) {
                return candidate;
            }
            candidate = UpnpHelper.getLocalIpAdressFromIntf("usb0");
            if (candidate != null) {
                return candidate;
            }
            return InetAddress.getByName("0.0.0.0");
        }
        catch (Exception ex){
            return null;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address of a named interface that is up. For a missing
     * interface, getByName gives null, and the exception from isUp is caught, so the result is
     * null.
     */
    private static InetAddress getLocalIpAdressFromIntf(String intfName) {
        try {
            NetworkInterface netIntf = NetworkInterface.getByName(intfName);
            if (netIntf.isUp()) {
                Enumeration<InetAddress> inetAdresses = netIntf.getInetAddresses();
                while (inetAdresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAdresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }
}
