package it.ap.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import it.velbetec.webview.viral.R;

import java.util.List;

/**
 * Main activity class for Webview
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Applied before any content view is set.
        WebViewActivity.ActivityConfiguration.get().apply(this);
		// try first to find configuration in assets
        final FolderMgmt.Config cfg =  FolderMgmt.getAssetConfig(getAssets(), WebViewActivity.DEV_NULL_FACILITY);
        if ( cfg != null ) {
        	// if present there, use it
        	startWebView(FolderMgmt.ASSETS_FAKE);
        } else {
	        setContentView(R.layout.main);
	        
	        final LinearLayout cont = (LinearLayout)findViewById(R.id.btnPanel);
	        final List<FolderMgmt.Config> cfgs = FolderMgmt.findFolders(WebViewActivity.DEV_NULL_FACILITY);
	        if ( cfgs != null && ! cfgs.isEmpty() ) {
	        	// found folders in sdcard(s), show buttons to get into each of them
	        	final LinearLayout.LayoutParams btnPars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	for ( FolderMgmt.Config c: cfgs ) {
	        		final Button btn = new Button(this);
	        		// Falls back to the folder path when the config has no title.
	        		btn.setText(c.title==null?c.confFolder.getAbsolutePath():c.title);
	        		btn.setLayoutParams(btnPars);
	        		// The path is copied into a final local so the listener can capture it.
	        		final String fcfgFold = c.confFolder.getAbsolutePath();
	        		btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startWebView(fcfgFold);
						}
					});
	        		cont.addView(btn);
	        	}
	        } else {
	        	// no folder found, go to default (error) folder
	        	startWebView(null);
	        }
        }
	}
	
	/**
	 * Goes into WebView Activity
	 * @param cfgFold {@link FolderMgmt#APP_FOLDER} folder to start in (null -> default)
	 */
	private void startWebView(final String cfgFold) {
        Intent i = new Intent(this, WebViewActivity.class);
        // With null no "folder" extra is put.
        if ( cfgFold != null ) {
        	i.putExtra(WebViewActivity.FOLDER_PARAM, cfgFold);
        }
        startActivity(i);
        // Finishing keeps this launcher screen off the back stack, so Back leaves the web view.
        finish();
	}
}
