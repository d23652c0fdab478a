/*
 * Runs a full-screen help tour: a swipeable gallery with one background image per page, a start
 * button on the last page, and navigation to the main tab screen. The "from_flag" extra decides
 * whether leaving the tour also opens the main screen (when it came from the splash screen) or
 * just closes it. Paging forward, or tapping the last page twice within three seconds, lets the
 * user move through the pages and out of the tour. Resume and pause register the activity with the
 * application and set the shared current context.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.ui.view.KwFlingGallery;

import java.util.ArrayList;

/**
 * 帮助页面，以可滑动的图片画廊展示
 */
public class HelpActivity extends Activity {
  private static final String TAG = "ShotImgShowActivity";
  private float startX;

  /**
   * One gallery page per drawable; NUM, the page count, is derived from this array, and the last
   * index gets the start button.
   */
  private int[] imgs = new int[] { R.drawable.help_0, R.drawable.help_1,
      R.drawable.help_2 };

  private final int NUM = imgs.length;

  private KwFlingGallery mGallery = null;

  private int position = 0;

  private ArrayList<ImageView> ivList = null;

  private ArrayList<ImageView> imgViewList = null;

  private int mLastPostion;

  public static final String FROM_SPLASH = "from_splash";
  public static final String FROM_MENU = "from_menu";

  /**
   * The default is replaced in getData by the "from_flag" intent extra.
   */
  private String fromFlag = FROM_SPLASH;

  /**
   * The time of the last counted tap, or -1 when no tap is pending, so the first tap always
   * compares as far in the past.
   */
  private long mLastTouchTime = -1;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Full-screen window with no title bar, requested before setContentView as Android requires.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.layout_help_activity);

    imgViewList = new ArrayList<ImageView>();

    getData();
    initUi();
  }

  private void getData() {
    Intent intent = getIntent();
    fromFlag = intent.getStringExtra("from_flag");

  }

  private void initUi() {
    mGallery = (KwFlingGallery) findViewById(R.id.shot_img_show_gallery);
    ShotImgAdapter shotAdapter = new ShotImgAdapter();
    mGallery.setAdapter(shotAdapter);
    mGallery.setSelection(position);

    mGallery.setFlingListener(new KwFlingGallery.FlingListener() {

      public void onFling() {
        // A fling out of the tour opens the main tab screen only when the tour came from the
        // splash screen; otherwise it just closes.
        if(fromFlag.equals(FROM_SPLASH)){
          startPlayKuaiWan();
        }
        finish();
      }

      public void onSelectedPostion(int pos) {}

    });
    mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {

        // Every tap advances the gallery; the timing check below decides whether the tap also
        // leaves the tour.
        mGallery.next();

        long currentTime = System.currentTimeMillis();
        // Two taps on position 2 within 3000 ms leave the tour; e.g. taps at 1000 and 2500 ms
        // differ by 1500, so the second one triggers it and the timer resets to -1. A tap
        // elsewhere or later just restarts the timer.
        if (currentTime - mLastTouchTime < 3000 && position == 2) {
          onDoubleTouch();
          mLastTouchTime = -1;
        } else {
          mLastTouchTime = currentTime;
        }
      }
    });
  }

  private void onDoubleTouch() {
    startPlayKuaiWan();
  }

  /**
   * Opens the main tab screen and closes the tour so back does not return to it.
   */
  private void startPlayKuaiWan() {
    Intent intent = new Intent(HelpActivity.this, TabMainActivity.class);
    startActivity(intent);
    finish();
  }

  private class ShotImgAdapter extends BaseAdapter {
    LayoutInflater mInflater = LayoutInflater.from(HelpActivity.this);

    public int getCount() {
      return NUM;
    }

    public Object getItem(int position) {
      return imgs[position];
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.help_gallery_item, null);
        holder = new ViewHolder();
        holder.button = (Button) convertView.findViewById(R.id.experience);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      // Views are recycled, so the button is hidden first and shown again only for the last page;
      // otherwise a reused view could keep a visible button on another page.
      holder.button.setVisibility(View.INVISIBLE);
      if (position == imgs.length - 1) {
        holder.button.setVisibility(View.VISIBLE);
        holder.button.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            startPlayKuaiWan();
          }
        });
      }
      // Each page shows its image as the view background rather than in an ImageView.
      convertView.setBackgroundResource(imgs[position]);
      return convertView;
    }

    private final class ViewHolder {
      Button button;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);

    KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
    application.addActivity(this);
    Config.currentContext = this;
  }

  @Override
  protected void onPause() {
    super.onPause();

    MobclickAgent.onPause(this);
    KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
    application.removeActivity(this);
  }

}
