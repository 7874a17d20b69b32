/*
 * Selection listener for an AdapterView that keeps the Context and SelectDeviceActivity given to
 * its constructor. As shown, both selection callbacks and the main method have empty bodies, so a
 * selection changes nothing.
 */
package application.listeners;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import application.productmedev.SelectDeviceActivity;

public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    Context context;
    SelectDeviceActivity selectdeviceactivity;
    
    public MyOnItemSelectedListener(Context context, SelectDeviceActivity selectdeviceactivity){
        this.context=context;
        this.selectdeviceactivity = selectdeviceactivity;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position,
            long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
       
    }
    
      public static void main(String[] args) {
     
    }
}
