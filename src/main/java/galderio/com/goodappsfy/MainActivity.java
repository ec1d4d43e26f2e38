/*
 * Runs a full-screen statistics screen that keeps per-user counters (starts, taps, seconds spent
 * in the app, like) in the "settings" preferences and shows them next to totals sent back by a
 * server script. At startup, onCreate reads the reg_ok and auth_ok flags. These decide whether the
 * counters are loaded from preferences or fetched from the server through GET_USER_DATA; both
 * flags are then cleared. onResume starts three self-rescheduling runnables on one main-thread
 * Handler, and onPause removes them. One runnable adds a second of app time, one posts the
 * counters to the server and renders the "::"-separated reply, and one shows an interstitial ad.
 * Taps on several views go through ADD_USER_TAP, which saves to preferences at once.
 */
package galderio.com.goodappsfy;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity
{	
	private static String LOG_TAG =  "MainActivity";

LinearLayout BG, LL1, LL3, LL_like;
ImageButton btn_like;
String script_url;

TextView tv_appname,
tv_stat_my_stat,
tv_stat_my_stat_open,
tv_stat_my_stat_tap_count,
tv_stat_my_stat_time_in_app,
tv_stat_my_nick
;
TextView tv_stat_us_app,
tv_stat_us_app_open,
tv_stat_us_app_like,
tv_stat_us_app_count_users,
tv_stat_us_app_tap_count,
tv_stat_us_app_open_time,
tv_stat_users_us_app,
tv_stat_users_us_app_open_count,
tv_stat_users_us_app_tap_count,
tv_stat_users_us_app_open_time,
tv_stat_user,
tv_user_leader,
tv_stat_user_open,
tv_stat_user_tap_count,
tv_stat_user_time_in_app;
/**
 * Own-counter views: tv_0_1 starts, tv_0_2 taps, tv_0_3 time in app.
 */
TextView tv_0_1,tv_0_2,tv_0_3;
/**
 * Filled from fields 0 to 4 of the periodic server reply; tv_1_5 shows field 4 as a time.
 */
TextView tv_1_1,tv_1_2,tv_1_3,tv_1_4,tv_1_5;
/**
 * Each shows a pair of reply fields joined by "- " (5-6, 7-8, 9-10).
 */
TextView tv_2_1,tv_2_2,tv_2_3;
/**
 * Filled from reply fields 12 to 14; tv_4_3 shows field 14 as a time.
 */
TextView tv_4_1,tv_4_2,tv_4_3;
TextView tv_count_click;
TextView tv_privacyPolicy;

InterstitialAd mInterstitialAd;

/**
 * Intervals are in seconds; the ad and update intervals can be replaced by fields 16 and 15 of a
 * server reply, but only with positive values.
 */
int ads_big_banner_time   =  30;
int user_update_timer_time   =  1;
int update_timer_time  =  5;

/**
 * Created when the activity is constructed on the main thread, so every runnable posted here runs
 * on the UI thread and may touch views directly.
 */
private Handler handler  =  new Handler();
private Runnable user_update_timer  =  new Runnable()
{
    @Override
    public void run()
	{
		USER_UPDATE_TIMER();
		// Rescheduling happens after the work, so ticks never overlap; the chain ends only when
		// onPause removes the callback.
		handler.postDelayed(this, (user_update_timer_time * 1000) );
    }
};

private Runnable update_timer  =  new Runnable()
{
    @Override
    public void run()
	{
		UPDATE_TIMER();
        // The interval is read again on every run, so a new update_timer_time from the server
        // takes effect from the next reschedule.
        handler.postDelayed(this, (update_timer_time * 1000) );
    }
};

private Runnable ads_big_banner_timer  =  new Runnable()
{
	@Override
	public void run()
	{
		if(mInterstitialAd.isLoaded())
		{
			// For the nick "test_nick", a toast with the current ad and update intervals is shown
			// instead of the ad.
			if(!SP.getString("nick", "unknown").equals("test_nick"))
				mInterstitialAd.show();
			else
				SHOW_MSG("Большой баннер показан (раз в " + ads_big_banner_time + " сек.)\nОбновление данных раз в " + update_timer_time + " сек.");
		}
		else
		{
			Log.d("TAG", "The interstitial wasn't loaded yet.");
		}
		
		// Reschedules whether or not an ad was shown, so an unloaded ad is simply tried again one
		// interval later.
		handler.postDelayed(this, (ads_big_banner_time * 1000) );
	}
};

/**
 * In-memory copies of the preference keys start, tap, time and like; SET_USER_STAT writes all four
 * back together.
 */
int my_stat_start_count  =  0;
int my_stat_tap_count  =  0;
int my_stat_time_in_app  =  0;
int my_stat_like  =  0;

boolean auth_ok  =  false;

SharedPreferences SP;
/**
 * One editor is shared by every save; each apply writes all puts made on it so far.
 */
SharedPreferences.Editor editor;
@SuppressLint("CommitPrefEdits")
@Override
protected void onCreate(Bundle savedInstanceState)
	{
	super.onCreate(savedInstanceState);
	SP  =  MainActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
	editor  =  SP.edit();
	// Must come before setContentView, because window features cannot be requested once content is
	// set.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						 WindowManager.LayoutParams.FLAG_FULLSCREEN);
	setContentView(R.layout.activity_main);

	tv_privacyPolicy  =  findViewById(R.id.tv_privacyPolicy);
	tv_privacyPolicy.setOnClickListener(new View.OnClickListener() 
										{
											@Override
											public void onClick(View v) 
											{
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy)));
												startActivity(intent);
											}
										});
	MobileAds.initialize(MainActivity.this, 
						 getResources().getString(R.string.admob_app_id));
	
	
	AdView mAdView = findViewById(R.id.adView);
	AdRequest adRequest  = new    AdRequest.Builder().build();
	mAdView.loadAd(adRequest);
	mInterstitialAd  =    new InterstitialAd(this);
	mInterstitialAd.setAdUnitId(getResources().getString(R.string.banner_big_ad_unit_id_1));
	mInterstitialAd.loadAd(new AdRequest.Builder().build());
	mInterstitialAd.setAdListener(new AdListener()
								  {
									  @Override
									  public void onAdClosed()
									  {
										  // Loading the next ad as soon as one is closed leaves a
										  // loaded ad ready for the next timer tick.
										  mInterstitialAd.loadAd(new AdRequest.Builder().build());
									  }
								  }
								 );

	BG    				   =     findViewById(R.id.BG);
	// The layout background has to be an AnimationDrawable or this cast throws; the animation
	// itself starts only in onResume.
	anim 				   =     (AnimationDrawable)BG.getBackground();
	anim.setEnterFadeDuration(5000);
	anim.setExitFadeDuration(7000);		
	setTitle(getResources().getString(R.string.app_name));
	getSupportActionBar().hide();		
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	script_url = getResources().getString(R.string.script_url);
	
	int REG_OK  =    SP.getInt("reg_ok", 0);
	int AUTH_OK  =    SP.getInt("auth_ok", 0);
	// Counters come from preferences when reg_ok is 1, or when neither flag is 1; they are fetched
	// from the server only when auth_ok alone is 1.
	if(REG_OK    ==    1)
	{
		//NEW APP START
		GET_USER_STAT();
		my_stat_start_count++;
		// Saves the incremented start count at once, so the start is kept even if the app is
		// closed before any timer fires.
		SET_USER_STAT();
	}
	else
	{
		if(AUTH_OK    ==    1)
		{
			//GET USER DATA FROM SERVER (start::tap...)
			USER_DATA();
		}
		else
		{
			//NEW APP START
			GET_USER_STAT();
			my_stat_start_count++;
			SET_USER_STAT();
		}
	}
	// Clearing both flags makes a later onCreate take the local path unless they are set to 1
	// again first.
	editor.putInt("reg_ok", 0);
	editor.putInt("auth_ok", 0);
	editor.apply();
	
	Typeface font  =    Typeface.createFromAsset(getAssets(), "fonts/12009.ttf");

	tv_appname 						   =     findViewById(R.id.tv_appname);	
	tv_stat_my_stat 				   =     findViewById(R.id.tv_stat_my_stat);	
	tv_stat_my_stat_open 			   =     findViewById(R.id.tv_stat_my_stat_open);
	tv_stat_my_stat_tap_count 		   =     findViewById(R.id.tv_stat_my_stat_tap_count);
	tv_stat_my_stat_time_in_app 	   =     findViewById(R.id.tv_stat_my_stat_time_in_app);
	tv_stat_my_nick 	   			   =     findViewById(R.id.tv_stat_my_nick);
	tv_stat_my_nick.setText(SP.getString("nick", "unknown"));


	tv_stat_us_app 					   =     findViewById(R.id.tv_stat_us_app);	
	tv_stat_us_app_open 			   =     findViewById(R.id.tv_stat_us_app_open);
	tv_stat_us_app_like 			   =     findViewById(R.id.tv_stat_us_app_like);
	tv_stat_us_app_count_users 		   =     findViewById(R.id.tv_stat_us_app_count_users);
	tv_stat_us_app_tap_count 		   =     findViewById(R.id.tv_stat_us_app_tap_count);
	tv_stat_us_app_open_time 		   =     findViewById(R.id.tv_stat_us_app_open_time);
	tv_stat_users_us_app 			   =     findViewById(R.id.tv_stat_users_us_app);
	tv_stat_users_us_app_open_count    =     findViewById(R.id.tv_stat_users_us_app_open_count);
	tv_stat_users_us_app_tap_count 	   =     findViewById(R.id.tv_stat_users_us_app_tap_count);
	tv_stat_users_us_app_open_time 	   =     findViewById(R.id.tv_stat_users_us_app_open_time);
	tv_stat_user 					   =     findViewById(R.id.tv_stat_user);
	tv_user_leader 					   =     findViewById(R.id.tv_user_leader);
	tv_stat_user_open 			   	   =     findViewById(R.id.tv_stat_user_open);
	tv_stat_user_tap_count 		       =     findViewById(R.id.tv_stat_user_tap_count);
	tv_stat_user_time_in_app 	       =     findViewById(R.id.tv_stat_user_time_in_app);
	
	tv_0_1 					   		   =     findViewById(R.id.tv_0_1);
	tv_0_2 					   		   =     findViewById(R.id.tv_0_2);
	tv_0_3 					   		   =     findViewById(R.id.tv_0_3);
	
	// In the server branch these still show the initial zeros until SET_USER_DATA overwrites them.
	tv_0_1.setText(String.valueOf(my_stat_start_count));
	tv_0_2.setText(String.valueOf(my_stat_tap_count));
	tv_0_3.setText(timeInApp(my_stat_time_in_app));
		
	
	
	tv_1_1 					   		   =     findViewById(R.id.tv_1_1);
	tv_1_2 					   		   =     findViewById(R.id.tv_1_2);
	tv_1_3 					   		   =     findViewById(R.id.tv_1_3);
	tv_1_4 					   		   =     findViewById(R.id.tv_1_4);
	tv_1_5 					   		   =     findViewById(R.id.tv_1_5);
	tv_2_1 					   		   =     findViewById(R.id.tv_2_1);
	tv_2_2 					   		   =     findViewById(R.id.tv_2_2);
	tv_2_3 					   		   =     findViewById(R.id.tv_2_3);
	tv_4_1 					   		   =     findViewById(R.id.tv_4_1);
	tv_4_2 					   		   =     findViewById(R.id.tv_4_2);
	tv_4_3 					   		   =     findViewById(R.id.tv_4_3);
	
	tv_count_click 			           = findViewById(R.id.tv_count_click);

	

	tv_appname 						   .setTypeface(font);//Название 1
	tv_stat_my_stat 				   .setTypeface(font);//Ваша 1
	tv_stat_my_stat_open 	           .setTypeface(font);//старты 1
	tv_stat_my_stat_tap_count 	       .setTypeface(font);//клики 1
	tv_stat_my_stat_time_in_app        .setTypeface(font);//времяВприложении 1
	tv_stat_my_nick                    .setTypeface(font);//Никполльзователя
	tv_stat_us_app 					   .setTypeface(font);//Эта 2
	tv_stat_us_app_open 			   .setTypeface(font);//Общий рейтинг 2
	tv_stat_us_app_like 			   .setTypeface(font);//лайки 2
	tv_stat_us_app_count_users         .setTypeface(font);//пользователи 2
	tv_stat_us_app_tap_count           .setTypeface(font);//клики 2
	tv_stat_us_app_open_time           .setTypeface(font);//время в приложении 2
	tv_stat_users_us_app 			   .setTypeface(font);//В среднем 4
	tv_stat_users_us_app_open_count    .setTypeface(font);
	tv_stat_users_us_app_tap_count 	   .setTypeface(font);
	tv_stat_users_us_app_open_time 	   .setTypeface(font);
	tv_stat_user 					   .setTypeface(font);//Лучший 3
	tv_user_leader 					   .setTypeface(font);
	tv_stat_user_open 			   	   .setTypeface(font);
	tv_stat_user_tap_count 		       .setTypeface(font);
	tv_stat_user_time_in_app 	       .setTypeface(font);
	
	tv_0_1 					   		   .setTypeface(font);
	tv_0_2 					   		   .setTypeface(font);
	tv_0_3 					   		   .setTypeface(font);
	
	tv_1_1 					   		   .setTypeface(font);
	tv_1_2 					   		   .setTypeface(font);
	tv_1_3 					   		   .setTypeface(font);
	tv_1_4 					   		   .setTypeface(font);
	tv_1_5 					   		   .setTypeface(font);
	tv_2_1 					   		   .setTypeface(font);
	tv_2_2 					   		   .setTypeface(font);
	tv_2_3 					   		   .setTypeface(font);
	tv_4_1 					   		   .setTypeface(font);
	tv_4_2 					   		   .setTypeface(font);
	tv_4_3 					   		   .setTypeface(font);
	
	tv_count_click 			           .setTypeface(font);
	
	btn_like  =  findViewById(R.id.btn_like); 
	// Both the button and LL_like run the same logic: the first click sets like to 1 and later
	// clicks only show a notice; every click also counts as a tap.
	btn_like.setOnClickListener(new View.OnClickListener() 
								{
									@Override
									public void onClick(View v) 
									{
										if (my_stat_like == 0)
										{
											SHOW_MSG(getResources().getString(R.string.like));
											my_stat_like++;
										}
										else
										{
											SHOW_MSG(getResources().getString(R.string.like_exists));
										}
										ADD_USER_TAP();
									}
								});	
	LL_like = findViewById(R.id.LL_like);
	LL_like.setOnClickListener(new View.OnClickListener() 
							   {
								   @Override
								   public void onClick(View v) 
								   {
									   if (my_stat_like == 0)
									   {
										   SHOW_MSG(getResources().getString(R.string.like));
										   my_stat_like++;
									   }
									   else
									   {
										   SHOW_MSG(getResources().getString(R.string.like_exists));
									   }
									   ADD_USER_TAP();
								   }
							   });	




	LL1   			    =     findViewById(R.id.LL1);
	// LL1 and LL3 do nothing but count a tap.
	LL1.setOnClickListener(new View.OnClickListener() 
						   {
							   @Override
							   public void onClick(View v) 
							   {
								   ADD_USER_TAP();
							   }
						   });
	LL3   			    =     findViewById(R.id.LL3);
	LL3.setOnClickListener(new View.OnClickListener() 
						   {
							   @Override
							   public void onClick(View v) 
							   {
								   ADD_USER_TAP();
							   }
						   });
	}
	
	
void NULL_USER_STAT()
{
	editor.putInt("start", 0);
	editor.putInt("tap", 0);
	editor.putInt("time", 0);
	editor.putInt("like", 0);
	editor.apply(); 
}
/**
 * Missing keys read as 0, so a fresh install starts every counter at zero.
 */
void GET_USER_STAT()
{
	my_stat_start_count   =     SP.getInt("start",     0);
	my_stat_tap_count     =     SP.getInt("tap", 0);
	my_stat_time_in_app   =     SP.getInt("time",      0);
	my_stat_like          =     SP.getInt("like",      0);
}

void SET_USER_STAT()
{
	editor.putInt("start", my_stat_start_count);
	editor.putInt("tap", my_stat_tap_count);
	editor.putInt("time", my_stat_time_in_app);
	editor.putInt("like", my_stat_like);
	editor.apply(); 
}

void USER_UPDATE_TIMER()
{
	// Adds exactly one second only because user_update_timer_time is 1; the count is saved on
	// every tick.
	my_stat_time_in_app++;
	tv_0_3.setText(timeInApp(my_stat_time_in_app));
	SET_USER_STAT();
}

void UPDATE_TIMER()
	{
	if (isOnline())
		{
		// The task gets the URL and a form-encoded body; nick and pass go through Uri.encode,
		// while the counters are plain integers that need no encoding.
		new UPDATE().execute(script_url, 
							 "action=update_user_stat_get_all_stat" +
							 "&nick=" + Uri.encode(SP.getString("nick", "unknown")) +
							 "&pass=" + Uri.encode(SP.getString("pass", "unknown")) +
							 "&user_start=" + my_stat_start_count +
							 "&user_tap=" + my_stat_tap_count +
							 "&user_time=" + my_stat_time_in_app +
							 "&user_like=" + my_stat_like
							);
		}
	else
		{
		// While offline, this toast repeats on every update tick.
		SHOW_MSG(getResources().getString(R.string.ru_no_connection));
		} 
	}

 
void GET_CONFIG()
{
	} 


void USER_DATA()
{
	if (isOnline())
	{
		new GET_USER_DATA().execute(script_url,
									"action=get_user_data" +
									"&nick=" + Uri.encode(SP.getString("nick", "unknown")) + 
									"&pass=" + Uri.encode(SP.getString("pass", "unknown")));
	}
	else
	{
		SHOW_MSG(getResources().getString(R.string.ru_no_connection));
	}
}
/**
 * Expects "start::tap::time::like", for example "5::40::120::1": the start count becomes 6, the
 * taps 40 and the time shows "0-2-0", and all of it is saved.
 */
void SET_USER_DATA(String result)
{
	// An empty reply splits into one element, so it fails the length check and the current
	// counters stay unchanged.
	String[] data  =     result.split("::");
	// empty or short answer when the request failed
	if (data.length < 4)
		return;
	int start, tap, time, like;
	try
	{
		start  =  Integer.parseInt(data[0]);
		tap    =  Integer.parseInt(data[1]);
		time   =  Integer.parseInt(data[2]);
		like   =  Integer.parseInt(data[3]);
	}
	catch (NumberFormatException ex)
	{
		// Nothing is assigned until all four fields parse, so a bad field leaves every counter as
		// it was.
		return;
	}
	my_stat_start_count  =  start;
	my_stat_tap_count    =  tap;
	my_stat_time_in_app  =  time;
	my_stat_like         =  like;
	// Counts the current launch, since this path skipped the increment done in onCreate.
	my_stat_start_count++;
	tv_0_1.setText(String.valueOf(my_stat_start_count));
	tv_0_2.setText(String.valueOf(my_stat_tap_count));
	tv_count_click.setText(String.valueOf(my_stat_tap_count));
	tv_0_3.setText(timeInApp(Integer.valueOf(data[2])));
	SET_USER_STAT();
}
void SET_ALL_UPDATED_STAT(String result)
	{
	// A failed request returns "error", which splits into a single element and is ignored by the
	// length check below.
	String[] data  =     result.split("::");
	// "error" or short answer when the request failed
	if (data.length < 17)
		return;
	// A non-numeric field aborts partway, leaving the views set before it updated and the
	// intervals unchanged.
	try
	{
	tv_1_1.setText(data[0]);
	tv_1_2.setText(data[1]);
	tv_1_3.setText(data[2]);
	tv_1_4.setText(data[3]);
	tv_1_5.setText(timeInApp(Integer.valueOf(data[4])));

	tv_2_1.setText( data[5] + "- " + data[6]);
	tv_2_2.setText(data[7] + "- " + data[8] );
	tv_2_3.setText( data[9] + "- "+ timeInApp((Integer.valueOf(data[10]))) );

	tv_user_leader.setText(data[11]);

	tv_4_1.setText(data[12]);
	tv_4_2.setText(data[13]);
	tv_4_3.setText( timeInApp((Integer.valueOf(data[14]))) );

	//config
	int update_time = Integer.valueOf(data[15]);
	int ads_time = Integer.valueOf(data[16]);
	// Zero or negative values are ignored, which keeps a postDelayed interval from dropping to 0
	// and firing constantly; for example, 10 makes the updates every 10 seconds.
	if (update_time > 0)
		update_timer_time = update_time;
	if (ads_time > 0)
		ads_big_banner_time = ads_time;
	}
	catch (NumberFormatException ex)
	{
		return;
	}
	}

void SET_CONFIG(String config)
	{
	String[] data  =     config.split("::");
	}

/**
 * Returns the response stream on HTTP 200; it returns null on any other status or on any
 * exception, including the 5-second connect or read timeouts. The caller owns the returned stream.
 */
InputStream ByPostMethod(String url, String params)
	{
	HttpURLConnection c = null;
	InputStream input = null;

	try
		{
		URL u = new URL(url);
		c = (HttpURLConnection)u.openConnection();
		c.setReadTimeout(5000);
		c.setConnectTimeout(5000);
		c.setRequestMethod("POST");
		c.setDoInput(true);
		c.setDoOutput(true);
		// The request body is written after connect, and getResponseCode then waits for the
		// server's reply.
		c.connect();

		OutputStream os = c.getOutputStream();
		os.write(params.getBytes("UTF-8"));
		os.close();   

		if(c.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
			input = c.getInputStream();
			}

		}
	catch (Exception ex)
		{

		}
	return input;
	}
	
/**
 * Reads the whole stream as UTF-8 and always closes it; line breaks are dropped, so a reply spread
 * over several lines is joined into one string.
 */
String ConvertStreamToString(InputStream is)
	{

	BufferedReader reader = null;
	try {
		reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}

	StringBuilder sb = new StringBuilder();

	String line = null;
	try {
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
	} catch (Exception ex) {

	} finally {
		try {
			is.close();
		} catch (Exception ex) {

		}
	}

	return sb.toString();
	}

/**
 * The result is "error" when offline or when no stream came back; onPostExecute then hands it to
 * SET_ALL_UPDATED_STAT on the UI thread.
 */
private class UPDATE extends AsyncTask<String, Void, String>
	{

	@Override
	protected void onPreExecute()
		{
		super.onPreExecute();
		}

	@Override
	protected String doInBackground(String... params)
		{
		InputStream inputStream = null;
		if (isOnline())
			{ inputStream = ByPostMethod(params[0], params[1]);}
		else
			{
			// Runs on a background thread, so SHOW_MSG falls back to posting the toast to the UI
			// thread.
			SHOW_MSG(getResources().getString(R.string.ru_no_connection)); 
			}

		if (inputStream != null)
			{
			String result = ConvertStreamToString(inputStream);
			return result;
			}
		else
			{ return "error"; }
		}

	@Override
	protected void onPostExecute(String result)
		{
		super.onPostExecute(result);
		SET_ALL_UPDATED_STAT(result);
		}

	}

private class CONFIG extends AsyncTask<String, Void, String>
	{
	@Override
	protected void onPreExecute()
		{
		super.onPreExecute();
		}
	@Override
	protected String doInBackground(String... params)
		{
		InputStream inputStream = null;
		if (isOnline())
			{ inputStream = ByPostMethod(params[0], params[1]);}
		else
			{
			SHOW_MSG(getResources().getString(R.string.ru_no_connection)); 
			}

		if (inputStream != null)
			{
			String result = ConvertStreamToString(inputStream);
			return result;
			}
		else
			{ return "error"; }
		}

	@Override
	protected void onPostExecute(String result)
		{
		super.onPostExecute(result);
		SET_CONFIG(result);
		}
	}

/**
 * Returns an empty string on failure, which SET_USER_DATA rejects through its length check.
 */
private class GET_USER_DATA extends AsyncTask<String, Void, String>
	{

	@Override
	protected void onPreExecute()
		{
		super.onPreExecute();
		}

	@Override
	protected String doInBackground(String... params)
		{
		String result  =     "";
		InputStream InputStr  =     ByPostMethod(params[0], params[1]);
		if (InputStr!=null)
			{
			result  =     ConvertStreamToString(InputStr);
			}
		return result;
		}

	@Override
	protected void onPostExecute(String result)
		{
		super.onPostExecute(result);
		SET_USER_DATA(result);
		}

	}

	
/**
 * Saves on every tap and updates both tap views so they show the same count.
 */
public void ADD_USER_TAP()
	{
	my_stat_tap_count++;
	SET_USER_STAT();
	tv_count_click.setText(String.valueOf(my_stat_tap_count));
	tv_0_2.setText(String.valueOf(my_stat_tap_count));
	}
	
public String get_device_id()
	{
	return "35" +
		(Build.BOARD.length() % 10)+
		(Build.BRAND.length() % 10)+
		(Build.CPU_ABI.length() % 10) +
		(Build.DEVICE.length() % 10) +
		(Build.DISPLAY.length() % 10) +
		(Build.HOST.length() % 10) +
		(Build.ID.length() % 10) +
		(Build.MANUFACTURER.length() % 10) +
		(Build.MODEL.length() % 10) +
		(Build.PRODUCT.length() % 10) +
		(Build.TAGS.length() % 10) +
		(Build.TYPE.length() % 10) +
		(Build.USER.length() % 10) ; // 13 digits
	}

/**
 * Formats seconds as hours-minutes-seconds without padding: 3725 gives 1, 62 % 60 = 2 and 5, so
 * "1-2-5". Hours never wrap, so 90000 gives "25-0-0".
 */
public String timeInApp(int in)
	{
	String out = (in/3600) + "-" +
		(in/60) % 60 + "-"+
		(in % 60);
	return out;
	} 
 
//ANIMATION
AnimationDrawable anim;
/**
 * Each timer first fires only after a full interval, so no ad, tick or update happens right on
 * resume.
 */
@Override
protected void onResume()
	{
	super.onResume();
	if(anim != null && !anim.isRunning())
		anim.start();

	handler.postDelayed(ads_big_banner_timer, ads_big_banner_time * 1000);
	handler.postDelayed(user_update_timer, (user_update_timer_time * 1000) );
	handler.postDelayed(update_timer, (update_timer_time * 1000) );
	}

@Override
protected void onPause()
	{
	super.onPause();
	if(anim != null && anim.isRunning())
		anim.stop();
			
	// Removing all three stops their rescheduling chains; without this, each resume would start
	// another parallel set of timers.
	handler.removeCallbacks(ads_big_banner_timer);
	handler.removeCallbacks(user_update_timer);
	handler.removeCallbacks(update_timer);
	}
	
	
/**
 * Returns true if any network reports CONNECTED, and false when the service or the list is
 * unavailable.
 */
public boolean isOnline()
	{
	ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	if (cm != null)
		{
		NetworkInfo[] connections = cm.getAllNetworkInfo();
		if (connections != null)
			{
			for (int i=0; i < connections.length; i++)
				{
				if (connections[i].getState() == NetworkInfo.State.CONNECTED)
					{ return true; }
				}
			}
		}
	return false;
	}
	

	
int mins_to_ms(int count)
	{
	return count * 60 * 1000;
	}

	
public void SHOW_MSG_res(int msg)
	{
	try
		{
		Toast t = Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG);
		t.show();
		}
	catch(Exception ex)
		{
		Looper.prepare();
		Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		t.show();
		Looper.loop();
		}
	}

	/**
	 * Toast.makeText throws when called on a thread without a Looper, such as an AsyncTask worker;
	 * the catch then shows the same toast through runOnUiThread.
	 */
	public void SHOW_MSG(String msg)
	{
		try
		{
			Toast t  =  Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
			t.show();
		}
	catch (Exception ex)
		{
		runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				Toast t  =  Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
				t.show();
				}
			});
		}
	}

	}
