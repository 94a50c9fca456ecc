/*
 * Keeps a score board for up to eight players, where each row shows a name and a running score
 * changed by plus, minus and big-plus buttons or, on TV, by number keys. Scores live as decimal
 * strings both in the score TextViews and in the default shared preferences under keys score0 to
 * score7. Each change is written back at once, and settings_init reloads them. The menu button
 * builds a popup from the same menu resource as the options menu and sends its clicks to
 * onOptionsItemSelected. Opening settings starts the preferences screen with request code 1, and
 * its return runs settings_init again to reapply names, step size, player count and button
 * visibility.
 */
package com.sydabex.gamersarmyknife;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Index i in every per-player array below refers to the same player row i, from 0 to 7; the arrays
 * are filled in onCreate and then read by settings_init, onClick, onKeyDown and actionAddScore.
 */
public class ActivityScore extends Activity 
{
    /**
     * The views belong to this instance; popup_visible is shared by all.
     */
    View spacetop=null;
    static boolean popup_visible = false; // true while the popup menu is shown
    Button bmenu=null;
    Button bhelp=null;
    TextView[] tvplayer=new TextView[8];
    /**
     * Score labels whose text is the live score that actionAddScore parses and rewrites.
     */
    TextView[] tvscore=new TextView[8];
    Button[] bp=new Button[8]; // increase score by pref_score_values
    Button[] bpp=new Button[8]; // increase score by 10 times pref_score_values
    Button[] bm=new Button[8]; // decrease score by pref_score_values
    LinearLayout[] ll=new LinearLayout[8]; // hide unused player elements

    private static MySoundPlayer soundplayer=null; // play click sound
    /**
     * A default only until settings_init parses the stored player count; onClick scans this many
     * rows and settings_init shows this many rows.
     */
    int pref_score_nplayers=4;
    boolean pref_score_enableminus=false; // true allows removing points
    boolean pref_score_enablebig=false; // true allows big increase
    int pref_score_values=1; // 0=no adjust, ie. just display score, 1,5,10,100 allow increasing score by value

    //*******************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Called here and again in onStart, so on a first launch it runs twice before the screen
        // shows; onStop pairs it with App.activity_done.
        App.activity_init(this);
        // The theme has to be set before super.onCreate and setContentView, otherwise the inflated
        // layout would not pick it up.
        setTheme(App.isTV?R.style.AppThemeTV:R.style.AppTheme);
        super.onCreate(savedInstanceState);
        App.debug("ActivityScore.onCreate");

        if (App.isTV)
            setContentView(R.layout.activity_score_tv);
        else
            setContentView(R.layout.activity_score);
        // setHomeButtonEnabled exists from API level 14, so older devices skip this block;
        // getActionBar can also return null when the theme has no action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            ActionBar actionBar = getActionBar();
            if (actionBar!=null)
                actionBar.setHomeButtonEnabled(false);
        }

        // spacetop is the anchor view for the popup menu built in actionMenu.
        spacetop=findViewById(R.id.score_spacetop);
        bmenu=(Button)findViewById(R.id.button_score_menu);
        bhelp=(Button)findViewById(R.id.button_score_help);

        // The sound player is static and is recreated on every onCreate, after the previous one is
        // released. actionAddScore plays the click only when it is non-null.
        if (soundplayer!=null)
            soundplayer.soundpool.release();
        // Created with this activity as context, and only the click sound is loaded into it.
        soundplayer=new MySoundPlayer(this,false);
        soundplayer.addSound(R.raw.soundclick);

        // Rows, names, scores and buttons are looked up by fixed IDs in whichever layout was
        // chosen, so both layouts need all eight of each, or the later setText and setVisibility
        // calls would hit null.
        ll[0]=(LinearLayout)findViewById(R.id.score_ll1);
        ll[1]=(LinearLayout)findViewById(R.id.score_ll2);
        ll[2]=(LinearLayout)findViewById(R.id.score_ll3);
        ll[3]=(LinearLayout)findViewById(R.id.score_ll4);
        ll[4]=(LinearLayout)findViewById(R.id.score_ll5);
        ll[5]=(LinearLayout)findViewById(R.id.score_ll6);
        ll[6]=(LinearLayout)findViewById(R.id.score_ll7);
        ll[7]=(LinearLayout)findViewById(R.id.score_ll8);

        tvplayer[0]=(TextView)findViewById(R.id.score_tv1name);
        tvplayer[1]=(TextView)findViewById(R.id.score_tv2name);
        tvplayer[2]=(TextView)findViewById(R.id.score_tv3name);
        tvplayer[3]=(TextView)findViewById(R.id.score_tv4name);
        tvplayer[4]=(TextView)findViewById(R.id.score_tv5name);
        tvplayer[5]=(TextView)findViewById(R.id.score_tv6name);
        tvplayer[6]=(TextView)findViewById(R.id.score_tv7name);
        tvplayer[7]=(TextView)findViewById(R.id.score_tv8name);
        tvscore[0]=(TextView)findViewById(R.id.score_tv1score);
        tvscore[1]=(TextView)findViewById(R.id.score_tv2score);
        tvscore[2]=(TextView)findViewById(R.id.score_tv3score);
        tvscore[3]=(TextView)findViewById(R.id.score_tv4score);
        tvscore[4]=(TextView)findViewById(R.id.score_tv5score);
        tvscore[5]=(TextView)findViewById(R.id.score_tv6score);
        tvscore[6]=(TextView)findViewById(R.id.score_tv7score);
        tvscore[7]=(TextView)findViewById(R.id.score_tv8score);
        bpp[0]=(Button)findViewById(R.id.score_b1pp);
        bpp[1]=(Button)findViewById(R.id.score_b2pp);
        bpp[2]=(Button)findViewById(R.id.score_b3pp);
        bpp[3]=(Button)findViewById(R.id.score_b4pp);
        bpp[4]=(Button)findViewById(R.id.score_b5pp);
        bpp[5]=(Button)findViewById(R.id.score_b6pp);
        bpp[6]=(Button)findViewById(R.id.score_b7pp);
        bpp[7]=(Button)findViewById(R.id.score_b8pp);
        bp[0]=(Button)findViewById(R.id.score_b1p);
        bp[1]=(Button)findViewById(R.id.score_b2p);
        bp[2]=(Button)findViewById(R.id.score_b3p);
        bp[3]=(Button)findViewById(R.id.score_b4p);
        bp[4]=(Button)findViewById(R.id.score_b5p);
        bp[5]=(Button)findViewById(R.id.score_b6p);
        bp[6]=(Button)findViewById(R.id.score_b7p);
        bp[7]=(Button)findViewById(R.id.score_b8p);
        bm[0]=(Button)findViewById(R.id.score_b1m);
        bm[1]=(Button)findViewById(R.id.score_b2m);
        bm[2]=(Button)findViewById(R.id.score_b3m);
        bm[3]=(Button)findViewById(R.id.score_b4m);
        bm[4]=(Button)findViewById(R.id.score_b5m);
        bm[5]=(Button)findViewById(R.id.score_b6m);
        bm[6]=(Button)findViewById(R.id.score_b7m);
        bm[7]=(Button)findViewById(R.id.score_b8m);

        // Must come last, because it writes into the arrays filled above, restoring names, scores
        // and visibility from preferences.
        settings_init();
    }
    //*******************************************************************************
    @Override
    protected void onPause() // lifecycle: leaving activity
    {
        App.debug("onPause");
        super.onPause(); // call parents onPause after our onPause code
    }
    //*******************************************************************************
    @Override
    protected void onResume() // lifecycle: before showing activity
    {
        App.debug("onResume");
        super.onResume(); // call parents onResume after our onResume code
    }
    //*******************************************************************************
    @Override
    public void onStop() // lifecycle: stop
    {
        App.debug("onStop");
        super.onStop();
        // Balances the App.activity_init call made in onStart.
        App.activity_done(this);
    }
    //*******************************************************************************
    @Override
    protected void onStart() // lifecycle: start
    {
        App.debug("onStart");
        super.onStart();
        App.activity_init(this);
    }
    //*******************************************************************************
    @Override
    public void onDestroy() // lifecycle: destroy
    {
        App.debug("onDestroy");
        super.onDestroy();
    }
    //*******************************************************************************
    public void actionHelp() // show help popup
    {
        // Shows the help text through the app-wide HTML popup.
        App.debug("action Help");
        App.popup_html(getString(R.string.help_title),getString(R.string.score_help));
    }
    //*************************************************************************
    public void actionMenu()
    {
        // A new popup is built on every press, anchored at spacetop, rather than kept in a field.
        PopupMenu popup=new PopupMenu(this,spacetop);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                return onOptionsItemSelected(item); // use main menu item click handler
            }
        }
        );
        popup.setOnDismissListener(new PopupMenu.OnDismissListener()
        {
            @Override
            public void onDismiss(PopupMenu menu)
            {
                // Cleared when the popup closes, so the flag stays true only while it is on
                // screen.
                popup_visible=false;
            }
        }
        );
        onCreateOptionsMenu(popup.getMenu()); // use main options menu resource
        popup_visible=true;
        popup.show();
    }
    //*******************************************************************************
    public void actionAddScore(int aPlayer,int aAdjustment) // adjust player score and store to preferences
    {
        // The step is the configured value times the adjustment; for example, with
        // pref_score_values 5 a big-plus press (+10) gives 50 and a minus press gives -5. Any
        // value outside 1, 5, 10 and 100, such as 0, leaves npoints at 0, so the score does not
        // change and no sound plays.
        int npoints=0;
        switch (pref_score_values)
        {
            case 1: npoints=1*aAdjustment;break;
            case 5: npoints=5*aAdjustment;break;
            case 10: npoints=10*aAdjustment;break;
            case 100: npoints=100*aAdjustment;break;
        }
        if (npoints!=0)
        {
            // The TextView text is the working score: it is parsed, changed and written back, so
            // it must hold a plain integer, such as the "0" written by reset or the value restored
            // from preferences.
            int iscore=Integer.parseInt(tvscore[aPlayer].getText().toString());
            iscore+=npoints;
            tvscore[aPlayer].setText(Integer.toString(iscore));
            // store score
            Context c = getApplicationContext();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
            // Saved right away with commit, so the score survives leaving the screen and is
            // restored by the next settings_init under the same scoreN key.
            pref.edit().putString("score"+Integer.toString(aPlayer),tvscore[aPlayer].getText().toString()).commit();
            if (soundplayer!=null)
                soundplayer.play(R.raw.soundclick,1);
        }
    }
    //*************************************************************************
    public void onClick(View view)  // button click handling
    {
        App.debug("onClick");
        if (view==null) return;
        // The menu and help buttons are matched by ID, the score buttons by comparing the view
        // against the stored arrays.
        int id=view.getId();
        if (id==R.id.button_score_menu)
             actionMenu();
        else if (id==R.id.button_score_help)
            actionHelp();
        else
        {
            // Only the first pref_score_nplayers rows are checked, which are the ones
            // settings_init makes visible; the first matching button decides and the method
            // returns.
            for (int i=0;i<pref_score_nplayers;i++)
            {
                if (view==bp[i]) 
                { 
                    actionAddScore(i,+1);
                    return; 
                }
                if (view==bm[i]) 
                { 
                    actionAddScore(i,-1);
                    return;
                }
                if (view==bpp[i]) 
                { 
                    // +10 is the big step; actionAddScore multiplies it by pref_score_values, so
                    // with value 1 it adds 10 and with value 100 it adds 1000.
                    actionAddScore(i,+10);
                    return; 
                }
                
            }
        }
    }
    //*******************************************************************************
    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
    {
        // Remote and keypad keys are mapped only on TV; on other devices every key goes straight
        // to the default handling.
        if (App.isTV)
        {
            switch (aKeyCode)
            {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_NUMPAD_0:
                case KeyEvent.KEYCODE_SETTINGS:
                case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
                case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
                {
                    // Menu-type keys click the menu button and return true, consuming the key.
                    Utils.buttonClick(bmenu,true); // menu
                    return true;
                }
                // Digits 1 to 8 press the plus button of rows 0 to 7, so key 1 adds one step to
                // the first player.
                case KeyEvent.KEYCODE_1: case KeyEvent.KEYCODE_NUMPAD_1: Utils.buttonClick(bp[0],true); break;
                case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_NUMPAD_2: Utils.buttonClick(bp[1],true); break;
                case KeyEvent.KEYCODE_3: case KeyEvent.KEYCODE_NUMPAD_3: Utils.buttonClick(bp[2],true); break;
                case KeyEvent.KEYCODE_4: case KeyEvent.KEYCODE_NUMPAD_4: Utils.buttonClick(bp[3],true); break;
                case KeyEvent.KEYCODE_5: case KeyEvent.KEYCODE_NUMPAD_5: Utils.buttonClick(bp[4],true); break;
                case KeyEvent.KEYCODE_6: case KeyEvent.KEYCODE_NUMPAD_6: Utils.buttonClick(bp[5],true); break;
                case KeyEvent.KEYCODE_7: case KeyEvent.KEYCODE_NUMPAD_7: Utils.buttonClick(bp[6],true); break;
                case KeyEvent.KEYCODE_8: case KeyEvent.KEYCODE_NUMPAD_8: Utils.buttonClick(bp[7],true); break;
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_NUMPAD_9:
                case KeyEvent.KEYCODE_HELP:
                {
                    Utils.buttonClick(bhelp,true); // help
                    // Help keys click the help button but return false, reporting the key as not
                    // handled.
                    return false;
                }
            }
        }
        return super.onKeyDown(aKeyCode,aEvent); // score keys also get default handling
    }
    //*******************************************************************************
    //*******************************************************************************
    //*******************************************************************************
    //*******************************************************************************
    //*******************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) // create options menu
    {
        // Also called by actionMenu to fill the popup, so both menus share menu_score.
        getMenuInflater().inflate(R.menu.menu_score,menu);
        return true;
    }
    //*******************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) // menu item click handling
    {
        // Stays true only for the home item; every other item returns the result of
        // super.onOptionsItemSelected.
        boolean ret=true;
        int tmpItemId=item.getItemId();
        if (tmpItemId!=android.R.id.home) // the home or up button is ignored
        {
            if (tmpItemId==R.id.score_action_reset) 
            {
                // reset score
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                int ii;
                // All eight scores are zeroed, hidden rows included, so the keys score0 to score7
                // match the screen afterwards.
                for (ii=0;ii<8;ii++)
                {
                    tvscore[ii].setText("0");
                    // Each key gets its own edit and commit, so the eight writes are stored one
                    // after another rather than in one batch.
                    pref.edit().putString("score"+Integer.toString(ii),"0").commit();
                }
            }
            else if (tmpItemId==R.id.score_action_settings) 
            {
                // The preferences screen is told which XML to show through the prefxmlres extra.
                Intent i=new Intent(this,MyPreferencesActivity.class); // result handled in onActivityResult
                Bundle b = new Bundle();
                b.putInt("prefxmlres",R.xml.pref_score);
                i.putExtras(b);
                // Request code 1 is what onActivityResult matches to reload settings.
                startActivityForResult(i,1);
            }
            else if (tmpItemId==R.id.score_action_rate)
            {
                // Opens the app's own store page, built from the package name.
                String myUrl = "market://details?id=" + App.appcontext.getPackageName();
                Utils.openStore(this, myUrl);
            }
            else if (tmpItemId==R.id.score_action_about) // about dialog
            {
                Intent i=new Intent(this,ActivityAbout.class);
                startActivity(i);
            }
            // Handled items also pass to the base class, whose result is returned.
            ret=super.onOptionsItemSelected(item);
        }
        return ret;
    }
    //*******************************************************************************
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) // react to changed preference settings
    {
        super.onActivityResult(requestCode,resultCode,data);
        // Only the settings request is handled; settings_init runs whatever the result code, so
        // backing out still reapplies the stored values.
        switch(requestCode)
        {
            case 1: // settings
            {
                App.debug("result settings");
                settings_init();
                break;
            }
        }
    }
    //********************************************************************************************************
    //********************************************************************************************************
    //********************************************************************************************************
    //********************************************************************************************************
    void settings_init() // read preferences and resources
    {
        Context c = getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        // Each setting falls back to a resource default when it was never saved.
        pref_score_enableminus=pref.getBoolean("pref_score_enableminus",c.getResources().getBoolean(R.bool.pref_score_enableminus_default));
        pref_score_enablebig=pref.getBoolean("pref_score_enablebig",c.getResources().getBoolean(R.bool.pref_score_enablebig_default));
        // The list preferences are stored as strings and parsed here; pref_score_values decides
        // the step in actionAddScore, for example "10" makes each plus press add 10.
        pref_score_values=Integer.parseInt(pref.getString("pref_score_values",c.getResources().getString(R.string.pref_score_values_default)));
        pref_score_nplayers=Integer.parseInt(pref.getString("pref_score_players_n",c.getResources().getString(R.string.pref_score_players_n_default)));

        // Player names come from preferences with per-slot resource defaults and are set on all
        // eight rows, even those that will be hidden.
        tvplayer[0].setText(pref.getString("pref1_score_players_1",c.getResources().getString(R.string.pref1_score_players_1_default)));
        tvplayer[1].setText(pref.getString("pref1_score_players_2",c.getResources().getString(R.string.pref1_score_players_2_default)));
        tvplayer[2].setText(pref.getString("pref1_score_players_3",c.getResources().getString(R.string.pref1_score_players_3_default)));
        tvplayer[3].setText(pref.getString("pref1_score_players_4",getApplicationContext().getResources().getString(R.string.pref1_score_players_4_default)));
        tvplayer[4].setText(pref.getString("pref1_score_players_5",c.getResources().getString(R.string.pref1_score_players_5_default)));
        tvplayer[5].setText(pref.getString("pref1_score_players_6",c.getResources().getString(R.string.pref1_score_players_6_default)));
        tvplayer[6].setText(pref.getString("pref1_score_players_7",c.getResources().getString(R.string.pref1_score_players_7_default)));
        tvplayer[7].setText(pref.getString("pref1_score_players_8",c.getResources().getString(R.string.pref1_score_players_8_default)));
    
        // restore last scores
        tvscore[0].setText(pref.getString("score0","0"));
        tvscore[1].setText(pref.getString("score1","0"));
        tvscore[2].setText(pref.getString("score2","0"));
        tvscore[3].setText(pref.getString("score3","0"));
        tvscore[4].setText(pref.getString("score4","0"));
        tvscore[5].setText(pref.getString("score5","0"));
        tvscore[6].setText(pref.getString("score6","0"));
        tvscore[7].setText(pref.getString("score7","0"));

        int i;
        // Minus and big-plus buttons are toggled on every row, and GONE also frees the space they
        // took.
        for (i=0;i<8;i++)
            bm[i].setVisibility(pref_score_enableminus?View.VISIBLE:View.GONE);
        for (i=0;i<8;i++)
            bpp[i].setVisibility(pref_score_enablebig?View.VISIBLE:View.GONE);
        // Rows before pref_score_nplayers are shown and the rest hidden; for example, with 3
        // players rows 0 to 2 are visible and rows 3 to 7 are gone.
        for (i=0;i<pref_score_nplayers;i++)
            ll[i].setVisibility(View.VISIBLE);
        for (i=pref_score_nplayers;i<8;i++)
            ll[i].setVisibility(View.GONE);
    }
    //******************************************************************************************************
}
