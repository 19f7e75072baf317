/*
 * Runs the live TV screen. It builds the playback state from the group id in the launching intent
 * and plays that group's first channel in the player class chosen by the channel's player type.
 * The remote and clicks then drive a sliding channel menu, a bottom info panel with EPG data,
 * search, history, favourites and code-locked groups. Timed UI work goes through Handlers:
 * hideHandler for the menu, info panel and seven-second player check, epgHandler for EPG fetches,
 * historyHandler for history saves and programHandler for revealing programme rows. The state
 * object holds the browsed and playing group and channel, channelAdapter and searchAdapter mirror
 * it in the list, and Otto event handlers can play a channel, switch the player or close the app.
 */
package com.valvafen.orcatv.presentation.livetv;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.esp.solusion.serviplay.play.R;
import com.squareup.otto.Subscribe;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;
import com.valvafen.orcatv.core.epg.EpgData;
import com.valvafen.orcatv.core.epg.EpgListener;
import com.valvafen.orcatv.core.epg.EpgTask;
import com.valvafen.orcatv.core.events.CloseEvent;
import com.valvafen.orcatv.core.events.NotificationEvent;
import com.valvafen.orcatv.core.events.PlayChannelEvent;
import com.valvafen.orcatv.core.history.HistoryStore;
import com.valvafen.orcatv.data.AppConfig;
import com.valvafen.orcatv.data.ChannelRepository;
import com.valvafen.orcatv.data.entity.channel.LiveChannel;
import com.valvafen.orcatv.data.entity.group.ChannelGroup;
import com.valvafen.orcatv.data.entity.group.ChannelKey;
import com.valvafen.orcatv.data.model.tv.Channel;
import com.valvafen.orcatv.data.model.tv.Group;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.livetv.adapter.BaseChannelAdapter;
import com.valvafen.orcatv.presentation.livetv.adapter.ChannelAdapter;
import com.valvafen.orcatv.presentation.livetv.adapter.HistoryAdapter;
import com.valvafen.orcatv.presentation.livetv.adapter.SearchAdapter;
import com.valvafen.orcatv.presentation.players.EasyPlayer;
import com.valvafen.orcatv.presentation.players.ExoPlayerFragment;
import com.valvafen.orcatv.presentation.players.PlayerControl;
import com.valvafen.orcatv.presentation.players.PlayerVlc;
import com.valvafen.orcatv.presentation.players.defaultplayer.BasePlayer;
import com.valvafen.orcatv.presentation.players.ijkplayer.IjkPlayerFragment;
import com.valvafen.orcatv.presentation.settings.SettingsActivity;
import com.valvafen.orcatv.presentation.settings.model.RemoteKeysConfig;

import io.paperdb.Paper;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LiveTvActivity extends BaseActivity {

  /**
   * Handler created with the activity on the main thread and shared by the menu hide, the info
   * panel hide and the player check. Each of these is cancelled with removeCallbacks on this same
   * handler before it is posted again.
   */
  private Handler hideHandler = new Handler();
  /**
   * Built in initTransitions, which onCreate calls after the views are found. They stay null until
   * then, so no show or hide method may run earlier.
   */
  private Runnable hideLeftMenuRunnable;
  private Runnable hideInfoRunnable;
  private Runnable showInfoRunnable;

  /**
   * itemIndex also buffers a channel number typed on the remote. A non-null tag on itemName marks
   * that such an entry is in progress.
   */
  private TextView itemIndex;
  private TextView itemName;
  private TextView programStartTime;
  private TextView programStopTime;
  private TextClock currentTime;
  private TextClock currentSec;
  private TextClock currentDate;
  private TextView nextProgramStartTime;
  private TextView nextProgramStopTime;
  private TextView programName;
  private TextView nextProgramName;
  /**
   * The views ending in Layout are the copies shown in infoLayout, the full overlay opened by the
   * info key. showProgramInfo fills both sets, and the info key copies the panel text into them.
   */
  private TextView programStartTimeLayout;
  private TextView programStopTimeLayout;
  private TextView nextProgramStartTimeLayout;
  private TextView nextProgramStopTimeLayout;
  private TextView programNameLayout;
  private TextView nextProgramNameLayout;
  private ProgressBar progressBar;
  private TextView currentDescription;
  private TextView nextDescription;
  private LinearLayout currentDateContainer;
  private RelativeLayout shutdownContainer;
  private TextView internetSpeed;
  private TextView shutdownMessage;
  /**
   * Read from Paper on a worker thread at every resume. It is null until the first read completes
   * or when nothing is stored, and onKeyDown then uses the coloured PROG keys and KEYCODE_INFO.
   */
  private RemoteKeysConfig remoteKeys;
  private View leftMenu;
  private ListView channelList;
  private TextView groupName;
  private EditText searchEdit;
  private ImageView historyButton;
  private RecyclerView historyRecycler;
  /**
   * Replaced with a fresh HistoryStore.getAll() list by the history runnable on a worker thread
   * and by playItemAt. A history adapter gets whatever list is stored here when history is opened.
   */
  private List<Channel> historyItems;
  private HistoryAdapter historyAdapter;
  private View aspectRatioLayout;
  private ImageView lockImage;
  private GridLayoutManager historyLayoutManager;
  private View historyLayout;
  /**
   * Fallback width for updateInfoMargins when the menu has not been measured yet and reports zero.
   * It is set only in startPlayback.
   */
  private int leftMenuWidth;
  /**
   * The current player, replaced by createPlayer on every channel or player change and null until
   * the first playback. Its concrete class follows the channel's player type.
   */
  private PlayerControl player;
  private Slide leftMenuSlide;
  private Slide infoSlide;
  private View infoView;
  private View infoLayout;
  private View currentProgramView;
  private View nextProgramView;
  private ChannelAdapter channelAdapter;
  /**
   * getChannel is the highlighted channel that key navigation moves. getActiveChannel and
   * getActiveGroup are what isCurrentItem, selectLeft and selectRight compare it against.
   */
  private PlaybackState state;
  private SearchAdapter searchAdapter;
  /**
   * True while the code dialog is shown. It stops the menu auto-hide and numeric channel entry,
   * and the dialog's dismiss listener resets it.
   */
  private boolean codeDialogOpen;
  /**
   * Saved by showSearch when it swaps in searchGroup. hideSearch gives them back only if
   * searchGroup is still the state group.
   */
  private Group groupBeforeSearch;
  private Channel channelBeforeSearch;


  /**
   * Delays EPG requests by 500 ms. A request that has not run yet is removed before a new one is
   * posted, so fast zapping only queues the latest channel.
   */
  private Handler epgHandler = new Handler();
  private EpgTask epgTask;
  /**
   * Paces saveHistoryRunnable. selectAndPlay and playItem drop a pending run here before posting a
   * new one.
   */
  private Handler historyHandler = new Handler();

  /**
   * True only when an active network exists, is connected and is of mobile type. The speed ticker
   * uses it to pick which TrafficStats counter to read.
   */
  public static boolean isMobileConnected(Context context) {
    NetworkInfo ni = getActiveNetworkInfo(context);
    return (
        ni != null
            && ni.isConnected()
            && (ni.getType() == ConnectivityManager.TYPE_MOBILE)
    );
  }

  /**
   * Each run adds the current channel to HistoryStore on a new thread, refreshes historyItems,
   * and reposts itself after 500 ms. It therefore repeats about twice a second for as long
   * as a channel is set.
   */
  private Runnable saveHistoryRunnable = new Runnable() {
    @Override
    public void run() {
      // The store write and list refresh run on a new thread each cycle. The repost goes through
      // historyHandler, so the next cycle starts on the main thread and spawns another worker.
      new Thread(new Runnable() {
        @Override
        public void run() {
          // When state has no channel the chain ends, because nothing is reposted.
          if (state.getChannel() != null) {
            HistoryStore.add(state.getChannel());
            historyItems = HistoryStore.getAll();
            historyHandler.postDelayed(saveHistoryRunnable, 500);
          }
        }
      }).start();
    }
  };

  /**
   * Returns null when the connectivity service is unavailable or no network is active, so
   * isMobileConnected null-checks the result.
   */
  public static NetworkInfo getActiveNetworkInfo(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    if (cm != null) {
      return cm.getActiveNetworkInfo();
    } else {
      return null;
    }
  }

  /**
   * Single-element arrays keep the previous cumulative byte counts between ticks. They start at 0,
   * so the first tick's difference is the whole counter value.
   */
  final double[] lastMobileRxBytes = new double[1];
  final double[] lastTotalRxBytes = new double[1];

  float progressValue = -1;
  /**
   * One group object reused for every search. setSearchResults refills its channel list in place,
   * and showSearch and hideSearch compare state's group with it by reference.
   */
  private Group searchGroup =
      new ChannelGroup.Builder()
          .setId(-2).setSource(AppConfig.INSTANCE.getRepository().getSource()).build();


  /**
   * Attached in showSearch and removed in hideSearch. Every change reruns the current search
   * adapter's filter with the whole text, not just the edited part.
   */
  private TextWatcher searchWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      searchAdapter.getSearchFilter().filter(charSequence.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_live_tv);

    // Several view ids come from org.videolan.R rather than the app's own R class.
    channelList = findViewById(org.videolan.R.id.list_item);
    groupName = findViewById(R.id.group_name);
    searchEdit = findViewById(R.id.search);
    leftMenu = findViewById(R.id.left_menu);
    // Raises the menu to the top of its parent's drawing order, so it slides in over the player
    // container.
    leftMenu.bringToFront();
    infoView = findViewById(org.videolan.R.id.info);
    infoLayout = findViewById(R.id.info_layout);
    currentProgramView = findViewById(R.id.current_program);
    nextProgramView = findViewById(R.id.next_program);
    lockImage = findViewById(R.id.lock_image);
    itemName = findViewById(R.id.item_name);
    itemIndex = findViewById(R.id.item_index);
    currentDateContainer = findViewById(R.id.current_date_container);
    internetSpeed = findViewById(R.id.internet_speed);
    // TextClock and its format setters need API 17. Below that the clock views keep their layout
    // defaults and the speed ticker is never started.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        currentTime = findViewById(R.id.current_time);
        currentSec = findViewById(R.id.current_sec);
        currentDate = findViewById(R.id.current_date);

        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/roboto_light.ttf");
        // With the 12-hour format null, TextClock falls back to the 24-hour pattern, so both
        // device settings show HH:mm.
        currentTime.setFormat12Hour(null);
        currentTime.setFormat24Hour("HH:mm");

        currentSec.setFormat12Hour(null);
        currentSec.setFormat24Hour(":ss");

        currentTime.setTypeface(type);
        currentSec.setTypeface(type);

        startSpeedUpdates();
      } catch (Exception ex) {
        currentDate.setVisibility(View.GONE);
        currentTime.setVisibility(View.GONE);
        currentSec.setVisibility(View.GONE);
        internetSpeed.setVisibility(View.GONE);
        currentDateContainer.setVisibility(View.GONE);
      }
    }

    programStartTime = findViewById(R.id.program_start_time);
    programStopTime = findViewById(R.id.program_stop_time);
    nextProgramStartTime = findViewById(R.id.next_program_start_time);
    nextProgramStopTime = findViewById(R.id.next_program_stop_time);

    programName = findViewById(R.id.program_name);
    nextProgramName = findViewById(R.id.next_program_name);

    currentDescription = findViewById(R.id.current_description);
    nextDescription = findViewById(R.id.next_description);

    programStartTimeLayout = findViewById(R.id.program_start_time_layout);
    programStopTimeLayout = findViewById(R.id.program_stop_time_layout);
    nextProgramStartTimeLayout = findViewById(R.id.next_program_start_time_layout);
    nextProgramStopTimeLayout = findViewById(R.id.next_program_stop_time_layout);

    programNameLayout = findViewById(R.id.program_name_layout);
    nextProgramNameLayout = findViewById(R.id.next_program_name_layout);

    historyButton = findViewById(R.id.history_button);
    historyLayout = findViewById(R.id.history_layout);
    historyRecycler = findViewById(R.id.history_recyclerView);

    // history_rows is the GridLayoutManager span count, so the history grid's shape comes from
    // resources.
    int rows = getResources().getInteger(R.integer.history_rows);
    historyLayoutManager = new GridLayoutManager(this, rows);
    historyRecycler.setLayoutManager(historyLayoutManager);

    progressBar = findViewById(R.id.progress_bar);
    aspectRatioLayout = findViewById(R.id.aspect_ratio_layout);
    shutdownContainer = findViewById(R.id.live_tv_shutdown_message_container);
    shutdownMessage = findViewById(R.id.live_tv_shutdown_message);

    // Kept unfocusable so the D-pad never lands on the video area. Taps still reach the click
    // listener below.
    aspectRatioLayout.setFocusable(false);
    aspectRatioLayout.setFocusableInTouchMode(false);

    aspectRatioLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isLeftMenuVisible()) {
          hideLeftMenu();
        } else {
          showLeftMenu();
          // The date and EPG strip is hidden whenever the menu opens. hideLeftMenuRunnable shows
          // it again through updateEpgVisibility.
          currentDateContainer.setVisibility(View.GONE);
        }
      }
    });

    final ImageView searchButton = findViewById(org.videolan.R.id.search_button);
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (searchEdit.getVisibility() == View.GONE) {
          openSearch();
        } else {
          hideSearch();
        }
      }
    });

    final ImageView settingsButton = findViewById(R.id.settings_button);
    settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivity(new Intent(LiveTvActivity.this, SettingsActivity.class));
      }
    });

    historyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Builds a new adapter over historyItems as last refreshed, so entries saved since then
        // show only on the next open.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideLeftMenu();
            historyLayout.setVisibility(View.VISIBLE);
            historyAdapter = new HistoryAdapter(
                LiveTvActivity.this,
                historyItems
            );
            historyRecycler.setAdapter(historyAdapter);
          }
        });
      }
    });

    // Loaded here so history can be opened before the first save cycle has run.
    historyItems = HistoryStore.getAll();

    // Order matters: setupChannelList reads state's group, and startPlayback uses the slides and
    // runnables that initTransitions builds.
    initPlaybackState();
    setupChannelList();
    initTransitions();

    // initPlaybackState sets the channel to the group's first entry, so an empty group starts
    // nothing and player stays null.
    if (state.getGroup().getChannels().size() > 0 || state.getChannel() != null) {
      startPlayback();
    }
  }

  /**
   * Sets the menu width fallback, builds a player for the current channel and plays its url. It
   * then shows the info panel with EPG and arms the seven-second player check.
   */
  private void startPlayback() {
    leftMenuWidth = (int) getResources().getDimension(R.dimen.leftMenu_container_width);
    int typePlayer = state.getChannel().getPlayerType();

    // Below API 17 player type 0, ExoPlayerFragment in createPlayer, is replaced by type 4,
    // BasePlayer. Other types pass through unchanged. The same rule recurs wherever a player is
    // created.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
      createPlayer(typePlayer);
    } else {
      if (typePlayer != 0) {
        createPlayer(typePlayer);
      } else {
        createPlayer(4);
      }
    }

    // The player is swapped into R.id.container, given the url, and then has onResume called
    // directly here.
    replaceFragment(R.id.container, (Fragment) player);
    player.setUrl(state.getChannel().getUrl());
    player.onResume();

    showInfoPanel(true);
    scheduleAutoCheck();

  }

  private void initTransitions() {
    // The menu slides from the start edge and the info panel from the bottom. Each transition is
    // limited to its own target view.
    leftMenuSlide = new Slide(Gravity.START);
    leftMenuSlide.addTarget(R.id.left_menu);

    infoSlide = new Slide(Gravity.BOTTOM);
    infoSlide.addTarget(org.videolan.R.id.info);

    hideLeftMenuRunnable = new Runnable() {
      @Override
      public void run() {
        // While the code dialog is open the hide request is dropped, not deferred, so the menu
        // stays until it is hidden again.
        if (!codeDialogOpen) {
          TransitionManager.beginDelayedTransition((ViewGroup) leftMenu.getParent(), leftMenuSlide);
          leftMenu.setVisibility(View.GONE);
          findViewById(R.id.settings_button).setVisibility(View.GONE);
          findViewById(org.videolan.R.id.search_button).setVisibility(View.GONE);
          historyButton.setVisibility(View.GONE);
          // Hiding the menu restores the EPG strip, notifies state, and moves the info panel's
          // left margin back.
          updateEpgVisibility();
          state.onMenuHidden();
          updateInfoMargins();
        }
      }
    };

    // Plays the channel whose number was typed on the remote once the info panel hides
    hideInfoRunnable = new Runnable() {
      @Override
      public void run() {
        TransitionManager.beginDelayedTransition((ViewGroup) infoView.getParent(), infoSlide);
        infoView.setVisibility(View.GONE);
        // Example: typing 1 then 2 leaves 12, which plays position 11 of the active group if it
        // has at least 12 channels. A 0 or a number past the group size is ignored. A non-numeric
        // index is caught and printed.
        if (itemName.getTag() != null) {
          Group group = state.getActiveGroup();
          String index = itemIndex.getText().toString();
          try {
            int channelIndex = Integer.parseInt(index);
            if (channelIndex > 0 && channelIndex <= group.getSize()) {
              int pos = channelIndex - 1;
              state.setChannel(group.getChannels().get(pos));
              selectAndPlay(pos);
              scrollToItem(pos);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        // Cleared every time the panel hides, so the next digit starts a new number.
        itemName.setTag(null);
      }
    };
    showInfoRunnable = new Runnable() {
      @Override
      public void run() {
        updateInfoMargins();
        TransitionManager.beginDelayedTransition((ViewGroup) infoView.getParent(), infoSlide);
        infoView.setVisibility(View.VISIBLE);
      }
    };
  }

  /**
   * Called when the menu hides. With EPG the rows reappear 100 ms later through
   * showProgramRunnable, which acts only once a title is filled in. Without EPG every programme
   * row and overlay copy is hidden. The progress bar becomes invisible rather than gone, so it
   * keeps its space. With no channel nothing changes.
   */
  public void updateEpgVisibility() {
    LiveChannel channel = (LiveChannel) state.getChannel();
    if (channel != null) {
      currentDateContainer.setVisibility(View.VISIBLE);
      if (channel.hasEpg()) {
        // The title is hidden first, so showProgramRunnable alone decides when it shows again.
        programName.setVisibility(View.GONE);
        programHandler.removeCallbacks(showProgramRunnable);
        programHandler.postDelayed(showProgramRunnable, 100);
      } else {
        progressBar.setVisibility(View.INVISIBLE);
        programStartTime.setVisibility(View.GONE);
        programStopTime.setVisibility(View.GONE);
        programName.setVisibility(View.GONE);
        nextProgramStartTime.setVisibility(View.GONE);
        nextProgramStopTime.setVisibility(View.GONE);
        nextProgramName.setVisibility(View.GONE);

        programStartTimeLayout.setVisibility(View.GONE);
        programStopTimeLayout.setVisibility(View.GONE);
        programNameLayout.setVisibility(View.GONE);
        nextProgramStartTimeLayout.setVisibility(View.GONE);
        nextProgramStopTimeLayout.setVisibility(View.GONE);
        nextProgramNameLayout.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Rebuilds channelAdapter from state's group on each call, so callers must set the selected and
   * playing positions again afterwards, as showLeftMenu, selectLeft and selectRight do. A locked
   * group hides the list behind the lock image and asks for the code, and checkPassword calls back
   * here once it is unlocked. Any exception, such as a group that is not a ChannelGroup, is
   * printed and the rest of the setup is skipped.
   */
  private void setupChannelList() {
    try {
      channelAdapter = new ChannelAdapter(this);
      channelAdapter.setItems(state.getGroup().getChannels());
      groupName.setText(state.getGroup().getName().trim());
      channelList.setAdapter(channelAdapter);

      ChannelGroup favGroup = (ChannelGroup) state.getGroup();

      if (favGroup.isLocked()) {
        channelList.setVisibility(View.GONE);
        lockImage.setVisibility(View.VISIBLE);
        showPasswordDialog();
      } else {
        channelList.setVisibility(View.VISIBLE);
        lockImage.setVisibility(View.GONE);
        channelList.setOnScrollListener(new AbsListView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(AbsListView absListView, int scrollState) {
          }

          @Override
          public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                               int totalItemCount) {
          }
        });
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Writes the 1-based number and the name to both the panel and the overlay copies. For example,
   * index 4 shows 5.
   */
  private void showChannelInfo(int index, Channel channel) {
    ((TextView) findViewById(R.id.item_index)).setText(String.valueOf(index + 1));
    ((TextView) findViewById(R.id.item_index_layout)).setText(String.valueOf(index + 1));
    ((TextView) findViewById(R.id.item_name)).setText(channel.getName());
    ((TextView) findViewById(R.id.item_name_layout)).setText(channel.getName());
    // With EPG and the menu closed, the rows appear 100 ms later. With the menu open only the
    // title is shown, and the date strip stays hidden as in showLeftMenu.
    if (((LiveChannel) channel).hasEpg()) {
      if (!isLeftMenuVisible()) {
        currentDateContainer.setVisibility(View.VISIBLE);
        programHandler.removeCallbacks(showProgramRunnable);
        programHandler.postDelayed(showProgramRunnable, 100);
      } else {
        programHandler.removeCallbacks(showProgramRunnable);
        programName.setVisibility(View.VISIBLE);
        currentDateContainer.setVisibility(View.GONE);
      }
    } else {
      // Without EPG every programme row is hidden. With the menu open the title text is also
      // cleared.
      if (!isLeftMenuVisible()) {
        currentDateContainer.setVisibility(View.VISIBLE);
        programName.setVisibility(View.GONE);
        programStartTime.setVisibility(View.GONE);
        programStopTime.setVisibility(View.GONE);
        nextProgramName.setVisibility(View.GONE);
        nextProgramStartTime.setVisibility(View.GONE);
        nextProgramStopTime.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
      } else {
        programName.setText("");
        programName.setVisibility(View.GONE);
        currentDateContainer.setVisibility(View.GONE);
      }
    }
    if (!isFinishing()) {
      Glide.with(this).load(channel.getLogo())
          .into((ImageView) findViewById(R.id.item_image));
      Glide.with(this)
          .load(channel.getLogo())
          .into((ImageView) findViewById(R.id.item_image_layout));
    }
  }

  /**
   * Parses the current and next programme times, formats them as HH:mm into both view sets and
   * derives the progress percent. The programme object is read as current and next entries, each
   * with start, stop, title and description.
   */
  private void showProgramInfo(EpgData programDTO) {
    // Every date starts as now, so when a parse fails the unparsed times stay at now. If the first
    // parse fails, start and stop are both now, the duration is 0 and progress is 0.
    Date programStartDateSystem = new Date();
    Date nextProgramStartDateSystem = new Date();
    Date programStopDateSystem = new Date();
    Date nextProgramStopDateSystem = new Date();
    Date nowTime = new Date();
    // Both formats use the device's default time zone and locale when parsing and printing.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    try {
      programStartDateSystem = df.parse(programDTO.getCurrent().getStart());
      programStopDateSystem = df.parse(programDTO.getCurrent().getStop());
      nextProgramStartDateSystem = df.parse(programDTO.getNext().getStart());
      nextProgramStopDateSystem = df.parse(programDTO.getNext().getStop());
    } catch (ParseException e) {
      e.printStackTrace();
    }

    // Durations are in whole minutes
    long programDuration =
        (programStopDateSystem.getTime() - programStartDateSystem.getTime()) / (60 * 1000);
    // The current time is shifted by one hour before comparing it with the EPG times
    nowTime.setTime(System.currentTimeMillis() + 3600000);
    // Minutes elapsed since the programme started. Example: start 20:00, stop
    // 21:00, shifted now 20:30 gives 30 of 60, so progress is 50.
    long elapsedMinutes = (nowTime.getTime() - programStartDateSystem.getTime()) / (60000);

    // The arithmetic is on longs, so the percent is truncated. For example, 25 of 60 minutes gives
    // 41.
    int progress;
    // Programmes shorter than one whole minute get 0, which also avoids dividing by zero.
    if (programDuration >= 1) {
      progress = (int) (100 * elapsedMinutes / programDuration);
      // Above 100, another 60 minutes are taken off the elapsed time. Example: 20:00 to 21:00 with
      // a shifted now of 21:30 gives 90 elapsed and 150 percent, then (90 - 60) * 100 / 60 = 50.
      if (progress > 100) {
        progress =
            (int) (100 *
                (((nowTime.getTime() - programStartDateSystem.getTime()) / (60000)) - 60) /
                programDuration);
      }
    } else {
      progress = 0;
    }

    // Any exception while filling the views hides the overlay's programme container.
    try {
      programName.setText(programDTO.getCurrent().getTitle());
      programNameLayout.setText(programDTO.getCurrent().getTitle());
      programStartTime.setText(dateFormat.format(programStartDateSystem) + " - ");
      programStartTimeLayout.setText(dateFormat.format(programStartDateSystem) + " - ");

      programStopTime.setText(dateFormat.format(programStopDateSystem));
      programStopTimeLayout.setText(dateFormat.format(programStopDateSystem));

      nextProgramName.setText(programDTO.getNext().getTitle());
      nextProgramNameLayout.setText(programDTO.getNext().getTitle());
      nextProgramStartTime.setText(dateFormat.format(nextProgramStartDateSystem) + " - ");
      nextProgramStartTimeLayout.setText(dateFormat.format(nextProgramStartDateSystem) + " - ");

      nextProgramStopTime.setText(dateFormat.format(nextProgramStopDateSystem));
      nextProgramStopTimeLayout.setText(dateFormat.format(nextProgramStopDateSystem));

      progressBar.setProgress(progress);

      currentDescription.setText(programDTO.getCurrent().getDescription());
      nextDescription.setText(programDTO.getNext().getDescription());

      // With the menu open only the text is refreshed and the rows stay hidden.
      if (!isLeftMenuVisible()) {
        progressBar.setVisibility(View.VISIBLE);

        programHandler.removeCallbacks(showProgramRunnable);
        programHandler.postDelayed(showProgramRunnable, 100);
      }

    } catch (Exception epgException) {
      findViewById(R.id.current_program_container_layout).setVisibility(View.GONE);
    }
  }

  /**
   * Plays state's current channel. The highlight uses the channel's own index in its own group,
   * and history saving restarts 500 ms out. It shows the info panel with EPG and re-arms the
   * player check. In search mode the menu is closed, and an open search box is closed too.
   */
  public void selectAndPlay(final int pos) {
    progressValue = 0;
    final Channel channel = state.getChannel();
    // state's group is reset to the channel's own group, which moves state out of searchGroup
    // after a search result plays. hideSearch then sees that and keeps the new group.
    state.setGroup(channel.getGroup());
    state.setIndex(channel.getIndex());
    // These positions match list rows only while channelAdapter is showing that same group.
    channelAdapter.setPlayingPosition(channel.getIndex());
    channelAdapter.setSelectedPosition(channel.getIndex());
    channelAdapter.notifyDataSetChanged();
    int typePlayer = channel.getPlayerType();
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      createPlayer(typePlayer);
    } else {
      if (typePlayer != 0) {
        createPlayer(typePlayer);
      } else {
        createPlayer(4);
      }
    }
    replaceFragment(R.id.container, (Fragment) player);
    player.setUrl(channel.getUrl());
    player.onResume();
    historyHandler.removeCallbacks(saveHistoryRunnable);
    historyHandler.postDelayed(saveHistoryRunnable, 500);
    showInfoPanel(true);
    scheduleAutoCheck();
    if (channelList.getAdapter() instanceof SearchAdapter) {
      hideLeftMenu();
    }
    if (searchEdit.getVisibility() == View.VISIBLE) {
      hideSearch();
    }
  }

  /**
   * Same play sequence as selectAndPlay for a given channel. It closes neither the menu nor the
   * search box, which selectChannel handles for search results.
   */
  public void playItem(Channel channel) {
    progressValue = 0;
    state.setGroup(channel.getGroup());
    state.setIndex(channel.getIndex());
    channelAdapter.setPlayingPosition(channel.getIndex());
    channelAdapter.setSelectedPosition(channel.getIndex());
    channelAdapter.notifyDataSetChanged();
    int typePlayer = channel.getPlayerType();
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      createPlayer(typePlayer);
    } else {
      if (typePlayer != 0) {
        createPlayer(typePlayer);
      } else {
        createPlayer(4);
      }
    }
    replaceFragment(R.id.container, (Fragment) player);
    player.setUrl(channel.getUrl());
    player.onResume();
    historyHandler.removeCallbacks(saveHistoryRunnable);
    historyHandler.postDelayed(saveHistoryRunnable, 500);
    showInfoPanel(true);
    scheduleAutoCheck();
  }

  /**
   * Maps the type to a player: 0 ExoPlayerFragment, 1 PlayerVlc, 2 IjkPlayerFragment, 3
   * EasyPlayer, 4 BasePlayer, anything else PlayerVlc. For types 2 and 4 an existing player of the
   * same class gets onStop before being replaced. Other switches replace the old player without an
   * explicit stop.
   */
  private void createPlayer(int typePlayer) {
    switch (typePlayer) {
      case 0:
        player = new ExoPlayerFragment();
        break;
      case 1:
        player = new PlayerVlc();
        break;
      case 2:
        if (player instanceof IjkPlayerFragment) {
          if (player instanceof IjkPlayerFragment) {
            ((IjkPlayerFragment) player).onStop();
            player = null;
            player = new IjkPlayerFragment();
          }
        } else {
          player = new IjkPlayerFragment();
        }
        break;
      case 3:
        player = new EasyPlayer();
        break;
      case 4:

        if (player instanceof BasePlayer) {
          if (player instanceof BasePlayer) {
            ((BasePlayer) player).onStop();
            player = null;
            player = new BasePlayer();
          }
        } else {
          player = new BasePlayer();
        }
        break;
      default:
        player = new PlayerVlc();
        break;
    }
  }

  /**
   * Always makes the favourites group the state group, whatever group item came from, and plays
   * position pos of it. The stream url comes from urlTransmission, while the player type comes
   * from item. History is written at once on the calling thread instead of through the 500 ms
   * chain.
   */
  public void playItemAt(Channel item, final int pos, String urlTransmission) {
    progressValue = 0;
    final Group group =
        AppConfig
            .INSTANCE
            .getRepository()
            .getGroup(ChannelRepository.FAVORITES);

    state.setGroup(group);
    // pos must be a valid index in the favourites list, or get throws.
    state.setChannel(state.getGroup().getChannels().get(pos));
    state.setIndex(pos);

    channelAdapter.setPlayingPosition(pos);
    channelAdapter.setSelectedPosition(pos);
    channelAdapter.notifyDataSetChanged();
    int typePlayer = item.getPlayerType();
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      createPlayer(typePlayer);
    } else {
      if (typePlayer != 0) {
        createPlayer(typePlayer);
      } else {
        createPlayer(4);
      }
    }
    replaceFragment(R.id.container, (Fragment) player);
    player.setUrl(urlTransmission);
    player.onResume();

    HistoryStore.add(item);
    historyItems = HistoryStore.getAll();


    showInfoPanel(true);
    scheduleAutoCheck();
  }

  public Group getCurrentGroup(Channel item) {
    return state.getGroup();
  }

  /**
   * In search mode pos indexes the search adapter's items and the channel plays at once. Otherwise
   * only state's channel moves, without playback.
   */
  public void selectChannel(int pos) {
    if (channelList.getAdapter() instanceof SearchAdapter) {
      final Channel channel = searchAdapter.getItems().get(pos);
      playItem(channel);
      hideLeftMenu();
    } else {
      state.setChannel(state.getGroup().getChannels().get(pos));
    }
  }

  /**
   * Refills searchGroup in place, so state, which holds it while searching, walks the new results
   * on up and down.
   */
  public void setSearchResults(List<Channel> channels) {
    searchGroup.getChannels().clear();
    searchGroup.getChannels().addAll(channels);
  }

  /**
   * Rebuilds the player for the current channel and plays its url again. On API 17 and up a type 4
   * channel returns early and nothing restarts. Below API 17 no new player is built and the
   * existing one gets the url again. An exception while creating aborts the restart. The check is
   * then armed again seven seconds out.
   */
  public void restartPlayer(){
    Channel channel = state.getChannel();
    Log.d("URL_ITEM",channel.getUrl());
    try {
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        int typePlayer = channel.getPlayerType();
        if (typePlayer != 4) {
          createPlayer(typePlayer);
        } else {
          return;
        }
      }
    } catch (Exception ex){
      Log.d("TAG_TRACK","restarting Channel");
      ex.printStackTrace();
      return;
    }
    replaceFragment(R.id.container, (Fragment) player);
    player.setUrl(channel.getUrl());
    player.onResume();

    hideHandler.removeCallbacks(checkPlayerRunnable);
    progressValue = 0;
    scheduleAutoCheck();
  }

  /**
   * player is still null when nothing has played, and the catch absorbs that. Remote keys are
   * re-read on every resume.
   */
  @Override
  public void onResume() {
    super.onResume();
    trackScreen("sc_tv");
    loadRemoteKeys();
    try {
      player.onResume();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Toggles a channel's favourite flag. Group -3200 holds the favourite channels, which are
   * matched by id. The favourite map key is "categoryId-channelId", for example "5-120". It is
   * saved after every change. With no channel (an empty group), no menu opens.
   */
  public void showChannelMenu(View v, final Channel channel) {
    if (channel == null) {
      return;
    }
    PopupMenu popup = new PopupMenu(this, v);
    popup.getMenu().add(
        0,
        0,
        0,
        channel.isFavorite() ? R.string.favorite_remove : R.string.favorite_add
    );
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        // The favourite entry is found by id in the favourites group's own list, so a different
        // object for the same channel is still removed.
        if (channel.isFavorite()) {
          Channel savedChannel = null;
          for (
              Channel channelSaved : AppConfig
              .INSTANCE
              .getRepository()
              .getGroup(ChannelRepository.FAVORITES)
              .getChannels()) {
            if (channelSaved.getId() == channel.getId()) {
              savedChannel = channelSaved;
              break;
            }
          }
          if (savedChannel != null) {
            AppConfig
                .INSTANCE
                .getRepository()
                .getGroup(ChannelRepository.FAVORITES)
                .getChannels()
                .remove(savedChannel);
          }
          channel.setFavorite(false);

          // The key is the category id, a dash and the channel id. It is removed from the
          // favourites map and the map is saved at once.
          String
              key =
              channel.getCategory().getId() + "-" + channel.getId();
          AppConfig
              .INSTANCE
              .getFavorites()
              .remove(key);
          AppConfig.INSTANCE.saveFavorites();

          channelList.setAdapter(channelAdapter);
          channelAdapter.notifyDataSetChanged();
          return true;
        }
        // Only a channel not flagged as favourite reaches here, since the flag check above routes
        // favourites to removal.
        AppConfig
            .INSTANCE
            .getRepository()
            .getGroup(ChannelRepository.FAVORITES)
            .addChannel(channel);
        channel.setFavorite(true);

        String
            key =
            channel.getCategory().getId() + "-" + channel.getId();
        AppConfig
            .INSTANCE
            .getFavorites()
            .put(key, key);
        AppConfig.INSTANCE.saveFavorites();
        channelAdapter.notifyDataSetChanged();
        return true;
      }
    });

    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
      @Override
      public void onDismiss(PopupMenu popupMenu) {
      }
    });
    popup.show();
  }

  private void initPlaybackState() {
    Intent intent = getIntent();

    // ID_GROUP selects the group and defaults to ALL_CHANNELS. An empty group gives a null
    // channel.
    int groupId = intent.getIntExtra("ID_GROUP", ChannelRepository.ALL_CHANNELS);
    Group group =
        AppConfig
            .INSTANCE
            .getRepository()
            .getGroup(groupId);
    Channel channel =
        group.getSize() == 0 ? null : group.getChannels().get(0);

    state = new PlaybackState(AppConfig.INSTANCE.getRepository(), group, channel);
  }

  /**
   * Ignored in search mode. Moves state to the previous group, rebuilds the list, and highlights
   * the playing channel if this is its group.
   */
  public void selectLeft(View v) {
    if (channelList.getAdapter() instanceof SearchAdapter) {
      return;
    }
    state.previousGroup();

    setupChannelList();
    ChannelGroup favGroup = (ChannelGroup) state.getGroup();

    if (favGroup.isLocked()) {
      channelList.setVisibility(View.GONE);
      lockImage.setVisibility(View.VISIBLE);
    } else {
      channelList.setVisibility(View.VISIBLE);
      lockImage.setVisibility(View.GONE);

      // Reference equality: the highlight is set only when the browsed group is the same object as
      // the playing one. indexOf gives -1 if the playing channel is not in it.
      if (state.getGroup() == state.getActiveGroup()) {
        if (state.getActiveGroup().getSize() > 0) {
          int index = state.getActiveGroup().getChannels().indexOf(state.getActiveChannel());
          channelAdapter.setSelectedPosition(index);
          channelAdapter.setPlayingPosition(index);
          channelAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Mirror of selectLeft, moving to the next group.
   */
  public void selectRight(View v) {
    if (channelList.getAdapter() instanceof SearchAdapter) {
      return;
    }
    state.nextGroup();

    setupChannelList();

    ChannelGroup favGroup = (ChannelGroup) state.getGroup();

    if (favGroup.isLocked()) {
      channelList.setVisibility(View.GONE);
      lockImage.setVisibility(View.VISIBLE);
    } else {
      channelList.setVisibility(View.VISIBLE);
      lockImage.setVisibility(View.GONE);

      if (state.getGroup() == state.getActiveGroup()) {
        if (state.getActiveGroup().getSize() > 0) {
          int index = state.getActiveGroup().getChannels().indexOf(state.getActiveChannel());
          channelAdapter.setSelectedPosition(index);
          channelAdapter.setPlayingPosition(index);
          channelAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Closes search first, so the list shows the browsed group again. Then, on the UI thread, it
   * cancels a pending auto-hide, slides in the menu and its buttons, hides the programme rows and
   * highlights the playing channel.
   */
  public void showLeftMenu() {
    hideSearch();
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideHandler.removeCallbacks(hideLeftMenuRunnable);
        TransitionManager.beginDelayedTransition((ViewGroup) leftMenu.getParent(), leftMenuSlide);
        leftMenu.setVisibility(View.VISIBLE);
        findViewById(R.id.settings_button).setVisibility(View.VISIBLE);
        findViewById(org.videolan.R.id.search_button).setVisibility(View.VISIBLE);
        historyButton.setVisibility(View.VISIBLE);
        if (state.getChannel() != null) {
          // Without EPG the descriptions are cleared. With EPG only the title stays visible beside
          // the menu.
          if (!((LiveChannel) state.getChannel()).hasEpg()) {
            programName.setVisibility(View.GONE);
            currentDescription.setText("");
            nextDescription.setText("");
          } else {
            programName.setVisibility(View.VISIBLE);
            currentDescription.setVisibility(View.GONE);
            nextDescription.setVisibility(View.GONE);
          }
        }

        progressBar.setVisibility(View.INVISIBLE);
        programStartTime.setVisibility(View.GONE);
        programStopTime.setVisibility(View.GONE);

        nextProgramStartTime.setVisibility(View.GONE);
        nextProgramStopTime.setVisibility(View.GONE);
        nextProgramName.setVisibility(View.GONE);

        Channel item = state.getActiveChannel();
        if (item != null) {
          // The index is looked up in the browsed group, so it is -1 when the playing channel
          // belongs to another group.
          int
              index =
              state.getGroup().getChannels().indexOf(item);
          setupChannelList();
          channelAdapter.setPlayingPosition(index);
          channelAdapter.setSelectedPosition(index);
          channelAdapter.notifyDataSetChanged();
          channelList.setSelection(index);
        }
        updateInfoMargins();
      }
    });
  }

  /**
   * Slides the info panel in and posts its hide five seconds later, dropping an earlier pending
   * hide so the timer restarts. With showProgram it clears the programme fields, schedules an EPG
   * fetch for EPG channels and fills in the channel info. Digit entry passes false, so the typed
   * number is not overwritten.
   */
  public void showInfoPanel(final boolean showProgram) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideHandler.removeCallbacks(hideInfoRunnable);
        updateInfoMargins();

        TransitionManager.beginDelayedTransition((ViewGroup) infoView.getParent(), infoSlide);
        infoView.setVisibility(View.VISIBLE);
        if (showProgram) {
          infoView.post(new Runnable() {
            @Override
            public void run() {
              Channel item = state.getActiveChannel();
              if (item != null) {
                int
                    index =
                    state.getGroup().getChannels().indexOf(item);

                programName.setText("");
                programStartTime.setText("");
                programStopTime.setText("");
                nextProgramStartTime.setText("");
                nextProgramStopTime.setText("");
                programName.setText("");
                nextProgramName.setText("");
                currentDescription.setText("");
                nextDescription.setText("");

                progressBar.setVisibility(View.INVISIBLE);

                if (((LiveChannel) item).hasEpg()) {
                  // A request for an earlier channel that has not run yet is removed, so only the
                  // newest one is queued.
                  if (epgTask != null) {
                    epgHandler.removeCallbacks(epgTask);
                    epgTask = null;
                  }
                  // Both callbacks hop to the UI thread. An error blanks every programme field,
                  // and a result goes through showProgramInfo. The task gets the channel id as
                  // text and the channel name.
                  epgTask = new EpgTask(new EpgListener() {
                    @Override
                    public void onError(String error) {
                      runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                          programName.setText("");
                          programStartTime.setText("");
                          programStopTime.setText("");
                          nextProgramStartTime.setText("");
                          nextProgramStopTime.setText("");
                          programName.setText("");
                          nextProgramName.setText("");
                          currentDescription.setText("");
                          nextDescription.setText("");
                        }
                      });
                    }

                    @Override
                    public void onResult(final EpgData programDTO) {
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          showProgramInfo(programDTO);
                        }
                      });
                    }
                  }, item.getId() + "", item.getName());

                  epgHandler.postDelayed(epgTask, 500);
                }
                showChannelInfo(index, item);
              }
            }
          });
        }
        // Posted even when showProgram is false. During digit entry each key restarts this
        // five-second window, and the hide then plays the typed number.
        hideHandler.postDelayed(hideInfoRunnable, 5000);
      }
    });
  }

  /**
   * With the menu visible, the info panel's left margin equals the menu width, or the dimension
   * fallback when the menu is not measured yet. Otherwise the left margin is set to -1.
   */
  private void updateInfoMargins() {
    int leftMargin = leftMenu.getWidth();
    if (isLeftMenuVisible()) {
      if (leftMargin == 0) {
        leftMargin = leftMenuWidth;
      }
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) infoView.getLayoutParams();
      params.setMargins(
          leftMargin,
          params.topMargin,
          params.rightMargin,
          params.bottomMargin
      );
      infoView.setLayoutParams(params);
    } else {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) infoView.getLayoutParams();
      params.setMargins(-1, params.topMargin, params.rightMargin, params.bottomMargin);
      infoView.setLayoutParams(params);
    }
  }

  public void hideLeftMenu() {
    // Posting runs the hide on the main thread after pending UI work. The runnable itself may skip
    // the hide while the code dialog is open.
    hideHandler.post(hideLeftMenuRunnable);
  }

  @Override
  public void onBackPressed() {
    // Back closes history first, then the menu, and only then leaves the activity.
    if (isHistoryVisible()) {
      hideHistory();
    } else if (isLeftMenuVisible()) {
      hideLeftMenu();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Keys are handled in a fixed priority. Search and settings keys always act. An open overlay
   * then swallows any key to close itself, history takes keys while visible, then come the menu
   * and info keys, search confirmation, D-pad navigation, the history key and digits.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    int keyMenu = KeyEvent.KEYCODE_PROG_RED;
    int keySearch = KeyEvent.KEYCODE_PROG_GREEN;
    int keySettings = KeyEvent.KEYCODE_PROG_YELLOW;
    int keyHistory = KeyEvent.KEYCODE_PROG_BLUE;
    int keyInfo = KeyEvent.KEYCODE_INFO;

    // A zero in the saved config means unset, so the default key is kept for that action.
    if (remoteKeys != null) {
      keyMenu = remoteKeys.getMenuKey() != 0 ? remoteKeys.getMenuKey() : keyMenu;
      keySearch = remoteKeys.getSearchKey() != 0 ? remoteKeys.getSearchKey() : keySearch;
      keySettings = remoteKeys.getSettingsKey() != 0 ? remoteKeys.getSettingsKey() : keySettings;
      keyHistory = remoteKeys.getHistoryKey() != 0 ? remoteKeys.getHistoryKey() : keyHistory;
      keyInfo = remoteKeys.getInfoKey() != 0 ? remoteKeys.getInfoKey() : keyInfo;
    }

    if (keyCode == keySearch) {
      openSearch();
      return true;
    }

    if (keyCode == keySettings) {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }

    // Any other key only closes the full info overlay and is consumed.
    if (infoLayout.getVisibility() == View.VISIBLE) {
      infoLayout.setVisibility(View.GONE);
      return true;
    }

    // While history is shown, the history key moves focus into the grid. Every key then gets the
    // default handling, leaving navigation to the framework.
    if (isHistoryVisible()) {
      if (keyCode == keyHistory) {
        historyRecycler.requestFocus();
      }
      return super.onKeyDown(keyCode, event);
    }

    // The menu key opens the favourite popup for the highlighted channel. If the menu was closed
    // it opens first, and the popup is posted so it runs after the list has updated.
    if (keyCode == keyMenu) {

      if (isLeftMenuVisible() && channelList.getVisibility() == View.VISIBLE) {
        showChannelMenu(channelList.getSelectedView(), state.getChannel());
      } else {
        showLeftMenu();
        currentDateContainer.setVisibility(View.GONE);
        channelList.post(new Runnable() {
          @Override
          public void run() {
            if (channelList.getVisibility() == View.VISIBLE) {
              showChannelMenu(channelList.getSelectedView(), state.getChannel());
            }
          }
        });
      }
      return true;
    }

    // Only opens the overlay, since an open overlay is closed by the any-key rule above. The
    // copies are filled from the panel's current text, and a channel without EPG hides the
    // programme container.
    if (keyCode == keyInfo) {
      if (infoLayout.getVisibility() == View.GONE) {
        hideLeftMenu();
        infoLayout.setVisibility(View.VISIBLE);
        LiveChannel channel = (LiveChannel) state.getChannel();
        if (channel == null) {
          return true;
        }
        if (!channel.hasEpg()) {
          findViewById(R.id.current_program_container_layout).setVisibility(View.GONE);
        } else {
          programNameLayout.setText(programName.getText());
          programStartTimeLayout.setText(programStartTime.getText());
          programStopTimeLayout.setText(programStopTime.getText());
          nextProgramNameLayout.setText(nextProgramName.getText());
          nextProgramStartTimeLayout.setText(nextProgramStartTime.getText());
          nextProgramStopTimeLayout.setText(nextProgramStopTime.getText());
          findViewById(R.id.current_program_container_layout).setVisibility(View.VISIBLE);
          currentDescription.setVisibility(View.VISIBLE);
          nextDescription.setVisibility(View.VISIBLE);
          programNameLayout.setVisibility(View.VISIBLE);
          programStartTimeLayout.setVisibility(View.VISIBLE);
          programStopTimeLayout.setVisibility(View.VISIBLE);
          nextProgramNameLayout.setVisibility(View.VISIBLE);
          nextProgramStartTimeLayout.setVisibility(View.VISIBLE);
          nextProgramStopTimeLayout.setVisibility(View.VISIBLE);
        }
      }
      return true;
    }

    // A player that is null or throws counts as not playing.
    boolean isPlaying = false;
    try {
      isPlaying = player.isPlaying();
    } catch (Exception ex) {

    }

    // In the search box, confirming or pressing up or down ends typing. The query becomes the
    // group title, and the first result is highlighted and made state's channel without playing
    // it.
    if (isSearchVisible()) {
      if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
          keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        searchEdit.clearFocus();
        try {
          String searchText = searchEdit.getText().toString();
          searchEdit.setVisibility(View.GONE);
          groupName.setVisibility(View.VISIBLE);
          groupName.setText(searchText);

          searchAdapter.setPlayingPosition(0);
          searchAdapter.setSelectedPosition(0);
          searchAdapter.notifyDataSetChanged();

          state.setChannel(searchAdapter.getChannel(0));
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        return true;
      }
    }

    switch (keyCode) {
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_DPAD_CENTER:
        // The first press opens the menu. Pressing on the channel already playing closes the menu
        // and shows the info. Otherwise the highlighted channel plays: through selectAndPlay from
        // its own group, through selectChannel in search results, or else through playItemAt,
        // which switches to favourites.
        if (!isLeftMenuVisible()) {
          showLeftMenu();
          currentDateContainer.setVisibility(View.GONE);
        } else if (isCurrentItem(isPlaying)) {
          hideLeftMenu();
          showInfoPanel(true);
        } else {
          Channel item = state.getChannel();
          if (item != null) {
            Group group = state.getGroup();
            Group channelGroup = item.getGroup();

            int
                index =
                group.getChannels().indexOf(item);
            if (group == channelGroup) {
              selectAndPlay(index);
            } else {
              if (channelList.getAdapter() instanceof SearchAdapter) {
                selectChannel(index);
              } else {
                playItemAt(item, index, item.getUrl());
              }
            }
          }
        }
        return true;
      // Left and right are consumed but do nothing in search mode or while the menu is hidden.
      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (channelList.getAdapter() instanceof SearchAdapter) {
          return true;
        }
        if (isLeftMenuVisible()) {
          selectLeft(leftMenu);
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (channelList.getAdapter() instanceof SearchAdapter) {
          return true;
        }
        if (isLeftMenuVisible()) {
          selectRight(leftMenu);
        }
        return true;
      // With the menu open, down moves the highlight one row down and wraps from last to first
      // without playing. For example, index 9 in a group of 10 goes to 0, and a channel not found
      // in the group (-1) also goes to 0.
      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (isLeftMenuVisible()) {

          if (channelList.getAdapter() instanceof SearchAdapter) {
            Channel item = state.getChannel();
            if (item != null) {
              Group group = state.getGroup();
              int
                  index =
                  group.getChannels().indexOf(item);
              if (index != group.getSize() - 1) {
                index++;
              } else {
                index = 0;
              }
              state.setChannel(group.getChannels().get(index));
              searchAdapter.setSelectedPosition(index);
              searchAdapter.notifyDataSetChanged();
            }
          } else {
            Channel item = state.getChannel();
            if (item != null) {
              Group group = state.getGroup();
              int
                  index =
                  group.getChannels().indexOf(item);
              if (index != group.getSize() - 1) {
                index++;
              } else {
                index = 0;
              }
              state.setChannel(group.getChannels().get(index));
              channelAdapter.setSelectedPosition(index);
              channelAdapter.notifyDataSetChanged();
            }
          }
          // Centres the newly highlighted row.
          scrollToItem(keyCode);
        } else {
          // With the menu hidden, down switches to the previous channel
          Channel item = state.getChannel();
          if (item == null) {
            return true;
          }
          Group group = state.getGroup();
          Group channelGroup = item.getGroup();

          int
              index =
              group.getChannels().indexOf(item);
          // Wraps from 0 to the last channel. A channel not found in the group (-1) also goes to
          // the last.
          if (index > 0) {
            index--;
          } else {
            index = group.getSize() - 1;
          }
          state.setChannel(group.getChannels().get(index));

          channelAdapter.setSelectedPosition(index);
          channelAdapter.notifyDataSetChanged();

          // When the browsed group is the channel's own, the new channel plays through
          // selectAndPlay. Otherwise playItemAt plays that position from favourites.
          if (group == channelGroup) {
            selectAndPlay(index);
          } else {
            if (group.getSize() > 0) {
              playItemAt(
                  state.getChannel(),
                  index,
                  index >= 0 ?
                      group.getChannels().get(index).getUrl() :
                      group.getChannels().get(group.getSize() - 1).getUrl()
              );
            }
          }
        }
        return true;
      // Mirror of down: with the menu open the highlight moves up and wraps to the last row. With
      // it hidden, the channel changes the other way.
      case KeyEvent.KEYCODE_DPAD_UP:
        if (isLeftMenuVisible()) {

          if (channelList.getAdapter() instanceof SearchAdapter) {
            Channel item = state.getChannel();
            if (item != null) {
              Group group = state.getGroup();
              int
                  index =
                  group.getChannels().indexOf(item);
              if (index > 0) {
                index--;
              } else {
                index = group.getSize() - 1;
              }
              state.setChannel(group.getChannels().get(index));
              searchAdapter.setSelectedPosition(index);
              searchAdapter.notifyDataSetChanged();
            }
          } else {
            Channel item = state.getChannel();
            if (item != null) {
              Group group = state.getGroup();
              int
                  index =
                  group.getChannels().indexOf(item);
              if (index > 0) {
                index--;
              } else {
                index = group.getSize() - 1;
              }
              state.setChannel(group.getChannels().get(index));
              channelAdapter.setSelectedPosition(index);
              channelAdapter.notifyDataSetChanged();
            }
          }
          scrollToItem(keyCode);
        } else {
          // With the menu hidden, up switches to the next channel
          Channel item = state.getChannel();
          if (item == null) {
            return true;
          }
          Group group = state.getGroup();
          Group channelGroup = item.getGroup();

          int
              index =
              group.getChannels().indexOf(item);
          // From the last channel it wraps to 0. A channel not found in the group (-1) becomes 0
          // too.
          if (index == group.getSize() - 1) {
            index = 0;
          } else {
            index++;
          }
          state.setChannel(group.getChannels().get(index));

          channelAdapter.setSelectedPosition(index);
          channelAdapter.notifyDataSetChanged();

          if (group == channelGroup) {
            selectAndPlay(index);
          } else {
            if (group.getSize() > 0) {
              playItemAt(
                  state.getChannel(),
                  index,
                  index <= group.getSize() - 1 ?
                      group.getChannels().get(index).getUrl() :
                      group.getChannels().get(0).getUrl()
              );
            }
          }
        }
        return true;

      default:
        // Builds a fresh adapter over the latest history list and moves focus into the grid. The
        // key is consumed either way.
        if (keyCode == keyHistory) {
          if (!isHistoryVisible()) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                hideLeftMenu();
                historyLayout.setVisibility(View.VISIBLE);
                historyAdapter = new HistoryAdapter(
                    LiveTvActivity.this,
                    historyItems
                );
                historyRecycler.setAdapter(historyAdapter);
                historyRecycler.requestFocus();
              }
            });

          }
          return true;
        }
        // Digits are ignored while the code dialog is open.
        if (isNumericKey(keyCode) && !codeDialogOpen) {
          // KEYCODE_0 is 7, so this yields the typed digit
          enterChannelDigit(keyCode - KeyEvent.KEYCODE_0);
          return true;
        }
        return super.onKeyDown(keyCode, event);
    }
  }

  /**
   * True only when the highlighted and playing channels share an id and the player reports
   * playing. A null channel throws inside and gives false.
   */
  private boolean isCurrentItem(boolean playing) {
    try {
      return ((state.getChannel().getId() == state.getActiveChannel().getId()) && playing);
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Opens the menu first when it is closed. IME_FLAG_NO_EXTRACT_UI keeps the soft keyboard from
   * switching to its fullscreen edit mode.
   */
  private void openSearch() {
    if (!isLeftMenuVisible()) {
      showLeftMenu();
      currentDateContainer.setVisibility(View.GONE);
    }

    SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
    int imeOptions = searchEdit.getImeOptions();
    searchEdit.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

    showSearch();
  }

  /**
   * The first digit starts a new number and shows the panel without EPG, and later digits append.
   * Example: 4 then 2 gives 4 * 10 + 2 = 42. A digit that would reach 10000 is dropped, so at most
   * four digits are kept.
   */
  private void enterChannelDigit(int channelDigit) {
    if (itemName.getTag() == null) {
      showInfoPanel(false);
      itemIndex.setText(String.valueOf(channelDigit));
      itemName.setText("");
      itemName.setTag(new Object());
    } else {
      int newIndex = Integer.parseInt(itemIndex.getText().toString()) * 10 + channelDigit;
      if (newIndex < 10000) {
        itemIndex.setText(String.valueOf(newIndex));
      }
    }
  }

  /**
   * Places the adapter's selected row with its top at half the list height minus one row height.
   * For example, a 600 px list with 60 px rows puts it at 240 px. Nothing happens before the list
   * has any children.
   */
  private void scrollToItem(long viewIndex) {
    int viewPortHeight = channelList.getHeight();
    View selView = channelList.getChildAt(0);
    BaseChannelAdapter adapter = (BaseChannelAdapter) channelList.getAdapter();
    if (selView != null) {
      int itemHeight = selView.getHeight();
      channelList.setSelectionFromTop(adapter.getSelectedPosition(), viewPortHeight / 2 - itemHeight);
    }
  }

  public boolean isLeftMenuVisible() {
    return (leftMenu.getVisibility() == View.VISIBLE);
  }

  public boolean isHistoryVisible() {
    return (historyLayout.getVisibility() == View.VISIBLE);
  }

  public void hideHistory() {
    historyLayout.setVisibility(View.GONE);
  }

  /**
   * Every playback path calls this, so each new stream gets a full seven seconds before it is
   * judged stopped.
   */
  private void scheduleAutoCheck() {
    hideHandler.removeCallbacks(checkPlayerRunnable);
    hideHandler.postDelayed(checkPlayerRunnable, 7000);
  }

  /**
   * The player check is cancelled while paused. onResume does not arm it again, so it restarts
   * with the next playback.
   */
  @Override
  protected void onPause() {
    try {
      player.onPause();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    super.onPause();
    hideHandler.removeCallbacks(checkPlayerRunnable);
  }

  /**
   * Sets codeDialogOpen before showing, so the menu stays up and digits are ignored. The code is
   * typed masked, and Cancel only dismisses, leaving the group locked.
   */
  private void showPasswordDialog() {
    codeDialogOpen = true;
    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle(R.string.title_dialog_code);
    alert.setMessage(R.string.message_dialog_code);
    final EditText input = new EditText(this);
    input.setSingleLine();
    input.setTransformationMethod(PasswordTransformationMethod.getInstance());

    ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    );

    input.setLayoutParams(layout);
    alert.setView(input);
    alert
        .setIcon(R.drawable.ic_lock)
        .setPositiveButton(R.string.dialog_code_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            checkPassword(dialog, input);
          }
        }).setNegativeButton(R.string.dialog_code_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });
    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        codeDialogOpen = false;
      }
    });

    alert.create().show();
  }

  /**
   * Blank input shows a toast and changes nothing. A code that matches exactly after trimming
   * unlocks the group object in memory, closes the dialog, rebuilds the list and reopens the menu.
   */
  private void checkPassword(DialogInterface dialog, EditText input) {
    String code = input.getText().toString().trim();
    if (code.length() == 0) {
      Toast.makeText(LiveTvActivity.this, "Invalid code", Toast.LENGTH_SHORT).show();
      return;
    }
    ChannelGroup favGroup = (ChannelGroup) state.getGroup();
    if (favGroup.getCode().equals(code)) {
      favGroup.setLocked(false);
      dialog.dismiss();
      setupChannelList();
      showLeftMenu();
    }
  }

  /**
   * Search swaps in a SearchAdapter and makes searchGroup the state group, so key navigation
   * walks the results; hideSearch gives back the browsed group and channel unless a result was
   * played. A pending menu hide is cancelled so the menu stays open while typing.
   */
  private void showSearch() {
    groupName.setVisibility(View.GONE);
    searchEdit.setVisibility(View.VISIBLE);
    searchEdit.post(new Runnable() {
      @Override
      public void run() {
        searchEdit.requestFocus();
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        }
      }
    });
    // A new SearchAdapter is made on each open. searchWatcher reads the field, so it filters
    // whichever adapter is current.
    searchAdapter = new SearchAdapter(this);
    channelList.setAdapter(searchAdapter);
    // The pre-search group is saved only when not already searching, so opening search twice keeps
    // the original group.
    if (state.getGroup() != searchGroup) {
      groupBeforeSearch = state.getGroup();
      channelBeforeSearch = state.getChannel();
    }
    state.setGroup(searchGroup);

    searchEdit.addTextChangedListener(searchWatcher);

    hideHandler.removeCallbacks(hideLeftMenuRunnable);
  }

  private void hideSearch() {
    groupName.setVisibility(View.VISIBLE);
    searchEdit.setVisibility(View.GONE);
    searchEdit.clearFocus();
    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    // The watcher is removed before the text is cleared, so clearing does not run one more filter.
    searchEdit.removeTextChangedListener(searchWatcher);
    searchEdit.setText("");
    // The list goes back to channelAdapter even when search was not open, since showLeftMenu calls
    // this each time.
    channelList.setAdapter(channelAdapter);
    if (state.getGroup() == searchGroup) {
      state.setGroup(groupBeforeSearch);
      state.setChannel(channelBeforeSearch);
    }
  }

  private boolean isSearchVisible() {
    return (searchEdit.getVisibility() == View.VISIBLE);
  }

  /**
   * Otto delivers on the posting thread, so each handler here hops to the UI thread first.
   */
  @Subscribe
  public void onBack(CloseEvent event) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        onBackPressed();
      }
    });
  }

  /**
   * Looks up the channel by group id and index, attaches the group to it and makes both current.
   * The attachment matters because selectAndPlay resets state's group to the channel's own group.
   */
  @Subscribe
  public void onPlayChannel(final PlayChannelEvent event) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideLeftMenu();
        Channel channel =
            AppConfig.INSTANCE.getRepository().getChannel(
                new ChannelKey(
                    event.getGroupId(),
                    event.getIndex()
                ));
        Group group =
            AppConfig
                .INSTANCE
                .getRepository()
                .getGroup(event.getGroupId());
        channel.setGroup(group);
        state.setGroup(group);
        state.setChannel(channel);
        selectAndPlay(0);
        selectAndPlay(event.getIndex());
      }
    });
  }

  /**
   * Each data key is checked. A key containing exit with the value true shows a five-second
   * countdown, then finishes the task's activities and ends the process. A key containing player
   * with a value from 0 to 4 switches the player. A non-numeric or out-of-range player value
   * returns, so later keys are not examined.
   */
  @Subscribe
  public void onNotification(final NotificationEvent event) {
    Map<String, String> data = event.getData();
    for (String key : data.keySet()) {
      if (key.contains("exit")) {
        if (data.get(key).equals("true")) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (isLeftMenuVisible()) {
                hideLeftMenu();
              }
              shutdownContainer.setVisibility(View.VISIBLE);
              CountDownTimer
                  countDownTimer =
                  new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                      // Shows the remaining time in whole seconds, truncated, between the two
                      // string resources.
                      shutdownMessage.setText(getString(R.string.close) +
                          millisUntilFinished / 1000 +
                          getString(R.string.sec));
                    }

                    @Override
                    public void onFinish() {
                      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        LiveTvActivity.this.finishAffinity();
                        System.exit(1);
                      } else {
                        ActivityCompat.finishAffinity(LiveTvActivity.this);
                        System.exit(1);
                      }
                    }
                  };
              countDownTimer.start();
            }
          });
        }
      } else if (key.contains("player")) {
        if (!isNumber(data.get(key))) {
          return;
        }
        final int playerIndex = Integer.parseInt(data.get(key));
        if (playerIndex < 0 || playerIndex > 4) {
          return;
        } else {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              switchPlayer(playerIndex);
            }
          });
        }
      }
    }
  }

  /**
   * Accepts anything Double.parseDouble accepts, including decimals and exponents.
   */
  private boolean isNumber(String value) {
    try {
      Double.parseDouble(value);
    } catch (NumberFormatException nfe) {
      return false;
    }
    return true;
  }

  /**
   * Replays the current channel with the player type from a notification, including the same API
   * 17 substitution for type 0. With no channel (an empty group), nothing happens.
   */
  private void switchPlayer(int typePlayer) {
    final Channel channel = state.getChannel();
    if (channel == null) {
      return;
    }
    // Same highlight and replay sequence as selectAndPlay, but the history chain is not restarted.
    state.setGroup(channel.getGroup());
    state.setIndex(channel.getIndex());
    channelAdapter.setPlayingPosition(channel.getIndex());
    channelAdapter.setSelectedPosition(channel.getIndex());
    channelAdapter.notifyDataSetChanged();
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      createPlayer(typePlayer);
    } else {
      if (typePlayer != 0) {
        createPlayer(typePlayer);
      } else {
        createPlayer(4);
      }
    }

    replaceFragment(R.id.container, (Fragment) player);
    player.setUrl(channel.getUrl());
    player.onResume();
    showInfoPanel(true);
    scheduleAutoCheck();
    if (channelList.getAdapter() instanceof SearchAdapter) {
      hideLeftMenu();
    }
    if (searchEdit.getVisibility() == View.VISIBLE) {
      hideSearch();
    }
  }

  /**
   * Started only when the clock views were set up. It ticks every 1000 ms, so each byte difference
   * is bytes per second. The handler keeps reposting itself until the activity is destroyed.
   */
  private void startSpeedUpdates() {
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // isDestroyed needs API 17, which matches the guard around the only call that starts this
        // ticker.
        if (isDestroyed()) {
          return;
        }
        if (isMobileConnected(LiveTvActivity.this)) {
          updateMobileSpeed();
        } else {
          updateWifiSpeed();
        }
        handler.postDelayed(this, 1000);
      }
    }, 1000);
  }

  /**
   * Shows the bytes received since the last tick. Above 1,000,000 bytes it divides by 1,024,000
   * for the mega unit, otherwise by 1000. DecimalFormat rounds to two decimals and the value is
   * parsed back to a double. Example: 2,048,000 bytes shows 2.0 with the mega suffix, and 150,000
   * shows 150.0.
   */
  private void updateWifiSpeed() {
    double currentRx = TrafficStats.getTotalRxBytes();
    final double diffRx = (currentRx - lastTotalRxBytes[0]);
    try {
      if (diffRx > 1000 * 1000) {
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        internetSpeed.setText(
            Double.parseDouble(decimalFormat.format(diffRx / (1024 * 1000))) +
                getString(R.string.download_speed_mega)
        );
      } else {
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        internetSpeed.setText(
            Double.parseDouble(decimalFormat.format(diffRx / 1000)) +
                getString(R.string.download_speed_unit)
        );
      }
    } catch (NumberFormatException e) {
      // Where DecimalFormat prints a decimal comma, parseDouble throws and the speed view is
      // hidden.
      internetSpeed.setVisibility(View.GONE);
    }

    // The counter is stored before colouring, so the next tick measures from this reading.
    lastTotalRxBytes[0] = currentRx;
    // Under 100,000 bytes per tick the text is red, over 300,000 green, and in between the
    // focused-number colour.
    if (diffRx < 100 * 1000) {
      internetSpeed.setTextColor(getResources().getColor(R.color.red));
    } else {
      if (diffRx > 300 * 1000) {
        internetSpeed.setTextColor(getResources().getColor(R.color.green));
      } else {
        internetSpeed.setTextColor(getResources().getColor(R.color.focused_tv_number_color));
      }
    }
  }

  /**
   * Same as updateWifiSpeed but reads the mobile counter and keeps its own last value.
   */
  private void updateMobileSpeed() {
    double currentRx = TrafficStats.getMobileRxBytes();
    final double diffRx = (currentRx - lastMobileRxBytes[0]);
    try {
      if (diffRx > 1000 * 1000) {
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        internetSpeed.setText(
            Double.parseDouble(decimalFormat.format(diffRx / (1024 * 1000))) +
                getString(R.string.download_speed_mega)
        );
      } else {
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        internetSpeed.setText(
            Double.parseDouble(decimalFormat.format(diffRx / 1000)) +
                getString(R.string.download_speed_unit)
        );
      }
    } catch (NumberFormatException e) {
      internetSpeed.setVisibility(View.GONE);
    }
    lastMobileRxBytes[0] = currentRx;
    if (diffRx < 100 * 1000) {
      internetSpeed.setTextColor(getResources().getColor(R.color.red));
    } else {
      if (diffRx > 300 * 1000) {
        internetSpeed.setTextColor(getResources().getColor(R.color.green));
      } else {
        internetSpeed.setTextColor(getResources().getColor(R.color.focused_tv_number_color));
      }
    }
  }

  /**
   * Until the read completes, onKeyDown sees the previous config, or null on the first start.
   */
  private void loadRemoteKeys() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        remoteKeys =
                Paper
                    .book()
                    .read("remote_keys_config");
      }
    }).start();
  }

  private boolean isNumericKey(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_0 ||
        keyCode == KeyEvent.KEYCODE_1 ||
        keyCode == KeyEvent.KEYCODE_2 ||
        keyCode == KeyEvent.KEYCODE_3 ||
        keyCode == KeyEvent.KEYCODE_4 ||
        keyCode == KeyEvent.KEYCODE_5 ||
        keyCode == KeyEvent.KEYCODE_6 ||
        keyCode == KeyEvent.KEYCODE_7 ||
        keyCode == KeyEvent.KEYCODE_8 ||
        keyCode == KeyEvent.KEYCODE_9;
  }

  // Restarts the player whenever it has stopped playing
  private Runnable checkPlayerRunnable = new Runnable() {
    @Override
    public void run() {

      // The cycle ends when nothing has played yet. Otherwise it posts itself again seven seconds
      // after each check.
      if (player == null) {
        return;
      }
      if(!player.isPlaying()){
        restartPlayer();
      }
      hideHandler.postDelayed(checkPlayerRunnable, 7000);
    }
  };

  /**
   * Used only to delay showProgramRunnable by 100 ms. Callers remove a pending run before posting.
   */
  private Handler programHandler = new Handler();
  /**
   * Reveals the current and next programme rows only once a title is present, so an empty or
   * failed EPG result leaves them hidden.
   */
  private Runnable showProgramRunnable = new Runnable() {
    @Override
    public void run() {
      if (!programName.getText().equals("")) {
        progressBar.setVisibility(View.VISIBLE);
        programName.setVisibility(View.VISIBLE);
        programStartTime.setVisibility(View.VISIBLE);
        programStopTime.setVisibility(View.VISIBLE);

        nextProgramName.setVisibility(View.VISIBLE);
        nextProgramStartTime.setVisibility(View.VISIBLE);
        nextProgramStopTime.setVisibility(View.VISIBLE);
      }
    }
  };
}
