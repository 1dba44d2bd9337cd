/*
 * Lets page JavaScript ask whether the device has an infrared emitter and send a pulse pattern
 * through it, each call fetching ConsumerIrManager from the context given to the constructor.
 * Timings arrive as one text string and are turned into an int array before transmitting. fillHelp
 * writes a usage summary to any log facility.
 */
package it.ap.webview.j2j;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.webkit.JavascriptInterface;

import it.ap.webview.ILogFacility;

public class IRInterface extends JSInterface {
    
    private Context ctx;
    private ILogFacility logFacility;
    
    public IRInterface(ILogFacility logFacility, Context ctx) {
        this.ctx = ctx;
        this.logFacility = logFacility;
    }

    /**
     * have we an IR emitter? it needs android 4.4
     */
    @JavascriptInterface
    @SuppressLint({ "NewApi", "InlinedApi" })
    public boolean hasEmitter() {
       ConsumerIrManager mCIR = (ConsumerIrManager) ctx.getSystemService(Context.CONSUMER_IR_SERVICE);
       return mCIR.hasIrEmitter();
    }

    /**
     * send to emitter an int array of pulses (API level >=19)
     * @param freq frequency, i.e. freq = 37900
     * @param arData list of timings on/off, i.e. "9000, 4500, 560, 560, 560, 1687, 560, 560"
     */
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void emit(int freq, String arData) {
        // Splits on runs of commas or semicolons, so "9000, 4500;;560" gives "9000", " 4500" and
        // "560", and each is trimmed below.
        String[] stim = arData.split("[,;]+");
        int itim[] = new int[stim.length];
        
        for (int i = 0; i < stim.length; i++) {
            String s = stim[i].trim();
            try {
                itim[i] = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                logFacility.log("IRInterface.emit(): invalid timing: '" + s + "' on index " + i);
                itim[i] = 0;
            }
        }
        
        ConsumerIrManager mCIR = (ConsumerIrManager) ctx.getSystemService(Context.CONSUMER_IR_SERVICE);
        mCIR.transmit(freq, itim);
    }
    
    public static void fillHelp(ILogFacility helpFacility) {
        helpFacility.log("boolean hasEmitter()");
        helpFacility.log("void emit(int freq, String onOffTimings)");
        helpFacility.log("  onOffTimings is comma separated list");
        helpFacility.log("  of int, i.e. \"1,2,3,4,...\"");
    }
    
}
