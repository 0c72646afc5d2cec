/*
 * Builds an about screen whose two web labels open a fixed site in the browser and whose two email
 * labels start a mail message to a fixed address, each through an implicit ACTION_VIEW intent. The
 * key handler changes how the screen is left: Back starts TrackMap instead of closing it, and Home
 * sends the whole task to the background.
 */
package com.Mellatix.GPS.Fleet.Management;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class AboutUs extends Activity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		
		
		 final TextView txtweb1 = (TextView) this.findViewById(R.id.txtweb1); 
		    // The link movement method and Linkify make any URL or address inside the label's text
		    // tappable on its own, while the click listener below opens a fixed site when the
		    // label itself is tapped.
		    txtweb1.setMovementMethod(LinkMovementMethod.getInstance());
		    Linkify.addLinks(txtweb1, Linkify.ALL );
		    
		    txtweb1.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					 Intent requrl = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tracker-site.example"));
	      	    	 startActivity(requrl);
					
				}
			});
		    
		    
			final TextView txtweb2 = (TextView) this.findViewById(R.id.txtweb2); 
		    txtweb2.setMovementMethod(LinkMovementMethod.getInstance());
		    Linkify.addLinks(txtweb2, Linkify.ALL );
		    
		    txtweb2.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					
					 Intent requrl = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tracking-site.example"));
	      	    	 startActivity(requrl);
					
					
				}
			});
		    
		    
			final TextView txtemail1 = (TextView) this.findViewById(R.id.txtemail1); 
		    
		   
		    txtemail1.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					
					// The recipient goes in EXTRA_EMAIL while the mailto data carries only the
					// subject and body, so the mail app gets the address as an extra rather than
					// in the URI.
					Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@company-one.example"});       

		            Uri data = Uri.parse("mailto:?subject=Hi" +"&body=Dear Sir");
		            intent.setData(data);
		            startActivity(intent);
					
				}
			});
		    
		    
		    
		    final TextView txtemail2 = (TextView) this.findViewById(R.id.txtemail2); 
		   
		    txtemail2.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company-two.example"});       

		            Uri data = Uri.parse("mailto:?subject=Hi" +"&body=Dear Sir");
		            intent.setData(data);
		            startActivity(intent);
					
				}
			});
		    
	
		 
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens TrackMap as a new activity instead of returning to the previous screen, and
		// returning true stops the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent inte = new Intent(AboutUs.this, TrackMap.class);
			startActivity(inte);
			return true;
		}

		else if (keyCode == KeyEvent.KEYCODE_HOME) {

			// Passing true moves the task back even when this activity is not the root of its
			// task.
			moveTaskToBack(true);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
