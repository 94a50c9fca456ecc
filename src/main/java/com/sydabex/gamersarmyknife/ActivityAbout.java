/*
 * Builds and shows an about page: a black WebView whose HTML is put together in onCreate from the
 * app label, the package version name and code, and optional acknowledgement paragraphs. Boolean
 * meta-data entries on this activity's manifest entry decide which paragraphs appear; they are
 * read through the PackageManager into the ack fields before the HTML is built. Store links are
 * built as market URIs from this package's name and two string resources. Any link tapped in the
 * page is handed to a view intent instead of loading inside the WebView.
 */
package com.sydabex.gamersarmyknife;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActivityAbout extends Activity
  {
    // from the PackageManager
    String appname = "";
    String versionname = "";
    String versioncode = "";
    
    // which acknowledgements are needed
    boolean ack_androideclipse = false;
    /**
     * Each flag here, like the one above, is overwritten in onCreate by getBoolean on the matching
     * about_ack_ meta-data key. getBoolean gives false when the key is absent, so a paragraph
     * appears only when the manifest sets its key to true.
     */
    boolean ack_3d = false;
    boolean ack_physics = false;
    boolean ack_imagescards = false;
    boolean ack_imagescoins = false;
    boolean ack_sounds = false;
    boolean ack_gakf = false;
    boolean ack_gakp = false;
    
    // the urls for rating this app and for getting gakf/gakp at google play
    String url_playstore = "";
    /**
     * These URLs, and url_playstore above, are assigned after the flags in the same try block. If
     * the meta-data read throws, they stay empty strings, and the page still renders with empty
     * hrefs.
     */
    String url_playstore_gakf = "";
    String url_playstore_gakp = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
        
      // set up the WebViewClient so that links will open in the system's browser
      WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Returning true after starting the intent stops the WebView from navigating itself. The
          // about page therefore stays shown while whichever app handles the URI, including
          // market: links, opens it.
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(i);
          return true;
        }
      };

      // set up a webview with the defined webviewclient
      WebView webview = new WebView(this);
      webview.setWebViewClient(webViewClient);
      // The black background matches the white text colour that every paragraph of the generated
      // HTML uses.
      webview.setBackgroundColor(Color.parseColor("#000000"));
      setContentView(webview);

      // The name comes from the application label's resource id, so it follows the current
      // locale's string.
      int stringId = getApplicationInfo().labelRes;
      appname = getString(stringId);

      // get app version and versioncode from PackageManager
      PackageInfo pInfo = null;
      String packagename = this.getPackageName();
      PackageManager packageManager = this.getPackageManager();
      try {
        // If this lookup fails, both version strings stay empty and the version line renders as "
        // v. ()".
        pInfo = packageManager.getPackageInfo(packagename, 0);
        versionname = pInfo.versionName;
        versioncode = Integer.toString(pInfo.versionCode);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      try {
        // GET_META_DATA is what fills ai.metaData. If the activity declares no meta-data, the
        // bundle is null, and the first getBoolean throws the NullPointerException caught below,
        // leaving every flag false.
        ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);

        Bundle bundle = ai.metaData;

        ack_androideclipse = bundle.getBoolean("about_ack_androideclipse");
        ack_3d             = bundle.getBoolean("about_ack_3d");
        ack_physics        = bundle.getBoolean("about_ack_physics");
        ack_imagescards    = bundle.getBoolean("about_ack_imagescards");
        ack_imagescoins    = bundle.getBoolean("about_ack_imagescoins");
        ack_sounds         = bundle.getBoolean("about_ack_sounds");
        ack_gakf           = bundle.getBoolean("about_ack_gakf");
        ack_gakp           = bundle.getBoolean("about_ack_gakp");
        
        url_playstore       = "market://details?id=" + App.appcontext.getPackageName();
        url_playstore_gakf  = "market://details?id=" + this.getResources().getString(R.string.gakf_id);
        url_playstore_gakp  = "market://details?id=" + this.getResources().getString(R.string.gakp_id);
        
      } catch (PackageManager.NameNotFoundException e) {
          App.debug("ActivityAbout.onCreate: Failed to load meta-data, NameNotFound: " + e.getMessage());
      } catch (NullPointerException e) {
          App.debug("ActivityAbout.onCreate: Failed to load meta-data, NullPointer: " + e.getMessage());
      }
      
      // For example, versionName "1.2" and versionCode 5 give the line " v. 1.2(5)".
      String s = "<html>"
              + "<body>"
              + "<center>"
              + "<p style='color:white'>" + appname
              + "<p style='color:white'>" + " v. " + versionname + "(" + versioncode +")"
              + "<p style='color:white'>" + "Copyright (c)2014-2016, <a style='color:#FFD0D0' href='http://gamedev.example'>gamedev.example</a>"
              + "</center>"
              + "<p style='color:white'>"
              ;
      
      // The acknowledgement sentences are appended in a fixed order, each ending in a space, so
      // any subset of enabled flags joins into one readable paragraph after this label.
      s+= "Acknowledgements: ";
      if(ack_androideclipse) {
        s += "This application was created using the <a style='color:#FFD0D0' href='http://developer.android.com/sdk/index.html'>Android SDK"
           + "</a> and <a style='color:#FFD0D0' href='http://www.eclipse.org/'>Eclipse</a>. ";
      }
      
      if(ack_3d) {
        s += "3D graphics are rendered using <a style='color:#FFD0D0' href='http://www.khronos.org/opengles/'>OpenGL ES</a>. ";
      }

      if(ack_physics) {
        s += "Real-time physics are simulated using <a style='color:#FFD0D0' href='http://jbullet.advel.cz/'>jbullet</a>, a java port of the open source <a style='color:#FFD0D0' href='http://bulletphysics.org/wordpress/'>Bullet Physics Library</a>. ";
      }
      
      if(ack_imagescards) {
        s += "Card images come from <a style='color:#FFD0D0' href='http://cardartist.example/svg-z-cards/'>SVG-Z Cards</a>, a deck of cards by Jamie Placeholder. ";
      }

      if(ack_imagescoins) {
        s += "Euro Coin images are from the European Central Bank. United States coin images are from the United States Mint. British Pount and Indian Rupee images are from <a style='color:#FFD0D0' href='http://wpclipart.com/'>wpclipart.com</a>, a great source of public domain images. Yen images are from Wikipedia. If you send me links to public domain images of coins of your country (or photos you have taken yourself), I can include them! ";
      }
      
      if(ack_sounds) {
          s += "Some of the sound effects where created using <a style='color:#FFD0D0' href='http://www.bfxr.net/'>Bfxr</a>. ";
      }
      
      s += "<br>";

      // The cross-promotion paragraphs splice the URLs built from string resources between the
      // href quotes.
      if(ack_gakf) {
        s += "<p style='color:white'>This app can also be found as part of <a style='color:#FFD0D0' href='";
        s += url_playstore_gakf;
        s += "'>Gamer's Army Knife</a>, a great collection of tools for board and party games. If you like this type of games, you should give it a look!";
      }

      if(ack_gakp) {
          s += "<p style='color:white'>Also, don't forget to check out <a style='color:#FFD0D0' href='";
          s += url_playstore_gakp;
          s += "'>the pro version</a> which has some great additional features!";
      }
      
      s += "<br>";
      
      // The rating paragraph is always added, whatever the flags, and uses this package's own
      // store URI.
      s += "<p style='color:white'>If you like this app, please, don't forget to <a style='color:#FFD0D0' href='";
      s += url_playstore;
      s += "'>rate it at google play</a>!";
      s += "<br>";
      
      s += "</body>"
              + "</html>"
              ;

      // Not loadData: there a '#' in the colours would end the page.
      webview.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
    }
}
