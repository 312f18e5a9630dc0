/*
 * Receives in-app local broadcasts for notes, billing, and audio and download events, and turns
 * them into UI changes on the main activity. One shared instance comes from getInstance. Each call
 * to getInstance rebinds that instance to the activity and verse manager passed in.
 * registerReceiver must run before any event can arrive, and a flag stops repeat calls from
 * registering twice. Note and billing actions are handled directly. Every other action carries a
 * "status" extra naming a handler method in this class, which is invoked reflectively with the
 * context and intent. Audio handlers find the on-screen audio view by a tag built from the bible
 * code, and compare its book and chapter with the event's to decide what the view should show.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

public class BroadcastManager extends BroadcastReceiver {
    /**
     * Records whether this receiver is currently registered. registerReceiver reads it and sets
     * it, and unRegisterReceiver clears it.
     */
    private final AtomicBoolean isRegistered = new AtomicBoolean(false);
    private static BroadcastManager instance;
    private MainNewActivity mainActivity;
    private VerseManager verseManager;

    private BroadcastManager(MainNewActivity mainActivity, VerseManager verseManager) {
        this.mainActivity = mainActivity;
        this.verseManager = verseManager;
    }

    /**
     * Creates the instance lazily under the class lock. Both references are then overwritten even
     * when the instance already existed, so handlers always act on the activity and verse manager
     * passed most recently.
     */
    public static synchronized BroadcastManager getInstance(MainNewActivity mainActivity, VerseManager verseManager) {
        if (instance == null) {
            instance = new BroadcastManager(mainActivity, verseManager);
        }
        instance.mainActivity = mainActivity;
        instance.verseManager = verseManager;
        return instance;
    }

    /**
     * Listens for three actions: audio events, note results and billing changes.
     * LocalBroadcastManager delivers only broadcasts sent within the app's own process. Nothing is
     * added when the flag shows an earlier registration.
     */
    public void registerReceiver(Context context) {
        if(!isRegistered.get()){
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.jalbeza.audio");
            filter.addAction("note");
            filter.addAction("com.jalbeza.billing");
            broadcastManager.registerReceiver(this,filter);
            isRegistered.set(true);
        }
    }

    /**
     * Unregisters the shared instance and resets the flag, so a later registerReceiver call will
     * register again.
     */
    public void unRegisterReceiver(Context context) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.unregisterReceiver(instance);
        isRegistered.set(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // For note results, an "update_item" extra marks an edit of an existing note, and its
        // absence marks a newly saved note. The return keeps these intents out of the reflective
        // dispatch below.
        if ("note".equalsIgnoreCase(action)) {
            if (intent.hasExtra("update_item")) {
                verseManager.afterUpdateNote(intent);
            } else {
                verseManager.afterSaveNote(intent);
            }
            return;
        }
        if ("com.jalbeza.billing".equalsIgnoreCase(action)) {
            onBilling(context, intent);
            return;
        }
        // Dispatch audio events by name to the matching handler method
        String status = intent.getStringExtra("status");
        // A handler must take exactly (Context, Intent), so a status of "onAudioPause" resolves to
        // onAudioPause(Context, Intent). An exception from the lookup or from the handler is
        // logged and shown as a long snackbar. The message joins the error string, the status and
        // the exception class and message.
        Class<?>[] parameterTypes = new Class<?>[]{Context.class, Intent.class};
        try {
            Util.invokeDeclaredMethod(this, status, parameterTypes, new Object[]{context, intent});
        } catch (Exception e) {
            Log.e("jalbeza", status + ":" + e.getMessage(), e);
            String errMessage = context.getResources().getString(R.string.error) + ":" + status + " " + e.getClass().getName() + ":" + e.getMessage();
            Snackbar sb = Snackbar.make(Util.getActivityRootView(mainActivity), errMessage, Snackbar.LENGTH_LONG);
            sb.show();
        }
    }


    /**
     * Removes the fragment tagged "adFragmentTag" in a single committed transaction. If no such
     * fragment is attached, nothing happens.
     */
    void onBilling(Context context, Intent intent) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("adFragmentTag");
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows the "errorMessage" extra as a snackbar over the main frame on the UI thread. A missing
     * message shows nothing.
     */
    void onError(Context context, Intent intent) {
        String message = intent.getStringExtra("errorMessage");
        if (message != null) {
            mainActivity.runOnUiThread(() -> {
                Snackbar sb = Snackbar.make(mainActivity.findViewById(R.id.main_frame), message, Snackbar.LENGTH_LONG);
                sb.show();
            });
        }
    }

    /**
     * verseId defaults to 0, so an intent without it causes no scroll.
     */
    void onScrollToVerse(Context context, Intent intent) {
        int verseId = intent.getIntExtra("verseId", 0);
        if (verseId > 0) {
            String bibleCode = intent.getStringExtra("bibleCode");
            VerseManager.scrollToVerse(context, bibleCode, verseId);
        }
    }

    void onSelectChapter(Context context, Intent intent) {
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 1);
        // If either id is zero, the handler falls back to the verse manager's current book and
        // chapter, or to book 1, chapter 1 when those are unset. For example, an intent with
        // bookId 0 while VerseManager holds 40/5 selects book 40, chapter 5.
        if (!(bookId != 0 && chapterId != 0)) {
            if (VerseManager.bookId != 0 && VerseManager.chapterId != 0) {
                bookId = VerseManager.bookId;
                chapterId = VerseManager.chapterId;
            } else {
                bookId = 1;
                chapterId = 1;
            }
        }
        // Closes the navigation drawer at the start edge before the new chapter is selected.
        DrawerLayout drawerLayout = mainActivity.findViewById(R.id.drawer);
        drawerLayout.closeDrawer(Gravity.START);
        VerseManager.selectChapter(context, bookId, chapterId);
    }

    public void onDownloadStatus(Context context, Intent intent) {
        // "param" is an Object array whose first element is the status code. The progress and
        // error cases below read arg[1] as an int percentage or a Throwable. A missing or
        // malformed first element leaves the status at 0.
        Object[] arg = (Object[]) intent.getSerializableExtra("param");
        int downloadStatus = 0;
        if (arg != null) {
            if (arg.length >= 1 && arg[0] instanceof Integer) {
                downloadStatus = (int) arg[0];
            }
        }
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        String bibleCode = intent.getStringExtra("bibleCode");

        View audioLayout = mainActivity.findViewById(R.id.audioLayout);
        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);

        if (audioView != null) {
            DownloadButton downloadButton = audioView.findViewById(R.id.audioDownload);

            if (downloadButton == null) {
                return;
            }

            // True when the event's book and chapter match what the audio view currently shows.
            // Only then does the button take per-file progress or success state; otherwise it only
            // spins.
            boolean isCurrentIndex = (bookId == audioView.bookId && chapterId == audioView.chapterId);

            switch (downloadStatus) {
                case TaskRunner.DOWNLOAD_START:
                    if (isCurrentIndex) {
                        downloadButton.startDownload();
                    }
                    //spin
                    downloadButton.startSpin();
                    break;
                case TaskRunner.DOWNLOAD_PROGRESS:
                    if (isCurrentIndex) {
                        int progress = (int) arg[1];
                        downloadButton.setDownloadProgress(progress);
                    } else {
                        //spin
                        downloadButton.startSpin();
                    }
                    break;
                case TaskRunner.DOWNLOAD_FINISH:
                    downloadButton.stopSpin();
                    // The batch-complete snackbar appears only once TaskRunner's downloadIndex is
                    // at or below zero.
                    if (TaskRunner.getInstance().downloadIndex.get() <= 0) {
                        String batch_download_toast = mainActivity.getResources().getString(R.string.batch_download_toast);
                        Snackbar.make(Util.getActivityRootView(mainActivity), batch_download_toast, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case TaskRunner.DOWNLOAD_FILE_EXIST:
                    downloadButton.stopSpin();
                    String fileAlreadyDownloaded = mainActivity.getResources().getString(R.string.file_has_downloaded);
                    Snackbar.make(Util.getActivityRootView(mainActivity), fileAlreadyDownloaded, Snackbar.LENGTH_SHORT).show();
                    break;
                case TaskRunner.DOWNLOAD_ERROR:
                    Throwable throwable = (Throwable) arg[1];
                    String errorMessage = mainActivity.getResources().getString(R.string.download_error) + ":" + throwable.getMessage();
                    Snackbar.make(Util.getActivityRootView(mainActivity), errorMessage, Snackbar.LENGTH_SHORT).show();
                    downloadButton.reset();
                    break;
                case TaskRunner.DOWNLOAD_SUCCESS:
                    if (isCurrentIndex) {
                        downloadButton.setDownloadSuccess();
                    }
                    // Builds the success text from the book name for this bible code, the chapter
                    // number and the success string, e.g. "<book> 3 <success>".
                    String s = AudioLink.getBookNameByBookId(bibleCode, bookId) + " " + chapterId + " " + mainActivity.getResources().getString(R.string.download_success);
                    Snackbar.make(Util.getActivityRootView(mainActivity), s, Snackbar.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    public void onAudioCompletion(Context context, Intent intent) {
        // When playback ends, the button returns to the play icon and its spinner stops.
        audioButtonShow(true, false);

        SharedPreferences settings = mainActivity.getSharedPreferences("BIBLE", 0);
        boolean isPurchasedAdFree = settings.getBoolean("billing", false);
        boolean serverEraseAds = settings.getBoolean("server_erase_ads", false);

        // The interstitial is requested only when neither the purchased flag nor the server flag
        // is set. It is called reflectively by class name, and a null result is reported with a
        // toast on the UI thread.
        if (!isPurchasedAdFree && !serverEraseAds) {
            Object interstitialAdUnitId = Util.getBuildConfigValue("INTERSTITIAL_AD_UNIT_ID");
            Object res = Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment", new Class[]{Activity.class, Boolean.class, String.class}, new Object[]{mainActivity, false, interstitialAdUnitId});
            if (res == null) {
                mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, "Open Interstitial Ad Error", Toast.LENGTH_SHORT).show());
            }
        }

        boolean isRepeat = settings.getBoolean("audio_repeat", false);
        View verseWebView = mainActivity.findViewById(R.id.verse_web_view);
        // When repeat is off and the verse view exists, selects the chapter named by the intent,
        // but only when both of its ids are positive.
        if (verseWebView != null && !isRepeat) {
            int bookId = intent.getIntExtra("bookId", 0);
            int chapterId = intent.getIntExtra("chapterId", 0);
            if (bookId > 0 && chapterId > 0) {
                VerseManager.selectChapter(context, bookId, chapterId);
            }
        }
    }

    public void onAudioStart(Context context, Intent intent) {
        try {
            // Resets both of the verse manager's remembered audio indexes to -1, then shows the
            // pause icon with the spinner running. Errors are logged rather than passed to the
            // dispatcher.
            VerseManager.lastAudioIndex = -1;
            VerseManager.lastAudioSecondIndex = -1;
            audioButtonShow(false, true);
        } catch (Throwable e) {
            Log.e("jalbeza", "onAudioStart error:" + e.getMessage(), e);
        }
    }

    /**
     * Like onAudioStartPlay, leaves the button in its pause state with the spinner stopped.
     */
    public void onAudioPause(Context context, Intent intent) {
        audioButtonShow(false, false);
    }

    public void onAudioStartPlay(Context context, Intent intent) {
        audioButtonShow(false, false);
    }


    /**
     * Book, chapter and code come from the player's current parameters, not from the intent. The
     * buffered percent is drawn as the seek bar's secondary progress only when those match the
     * visible view.
     */
    public void onBufferProgress(Context context, Intent intent) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        int bookId = (int) audioPlayer.getParam("bookId");
        int chapterId = (int) audioPlayer.getParam("chapterId");
        String bibleCode = (String) audioPlayer.getParam("bibleCode");

        int percent = intent.getIntExtra("percent", 0);

        View audioLayout = mainActivity.findViewById(R.id.audioLayout);
        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);

        if (audioView != null) {
            boolean isCurrentIndex = (bookId == audioView.bookId && chapterId == audioView.chapterId);

            if (isCurrentIndex) {
                SeekBar musicProgress = audioView.findViewById(R.id.music_progress);
                musicProgress.setSecondaryProgress(percent);
            }
        }
    }


    /**
     * isPlayNotPause picks the play icon (true) or the pause icon (false), and spinOrNot starts or
     * stops the spinner. The view is found through the player's current bible code on the UI
     * thread, and any throwable is logged.
     */
    void audioButtonShow(boolean isPlayNotPause, boolean spinOrNot) {

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioPlayer audioPlayer = AudioPlayer.getInstance();
                    String bibleCode = (String) audioPlayer.getParam("bibleCode");

                    View audioLayout = mainActivity.findViewById(R.id.audioLayout);
                    AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);

                    if (audioView != null) {
                        AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
                        if (isPlayNotPause) {
                            audioButton.showPlay();
                        } else {
                            audioButton.showPause();
                        }
                        if (spinOrNot) {
                            audioButton.startSpin();
                        } else {
                            audioButton.stopSpin();
                        }
                    }
                } catch (Throwable e) {
                    Log.e("jalbeza", "audioButtonShow:" + e.getMessage(), e);
                }
            }
        });

    }


    /**
     * Resets the button to play without a spinner, then shows the optional error message over the
     * main frame.
     */
    public void onAudioError(Context context, Intent intent) {
        String message = intent.getStringExtra("errorMessage");
        mainActivity.runOnUiThread(() -> {
            audioButtonShow(true, false);
            if (message != null) {
                Snackbar sb = Snackbar.make(mainActivity.findViewById(R.id.main_frame), message, Snackbar.LENGTH_LONG);
                sb.show();
            }
        });
    }


    /**
     * Ends the main activity.
     */
    void onDestroyApp(Context context, Intent intent) {
        mainActivity.finish();
    }


    /**
     * A speech stop is handled exactly like an audio stop.
     */
    void onSpeakStop(Context context, Intent intent) {
        onAudioStop(context, intent);
    }


    /**
     * Unlike the other audio handlers, this one finds the view by the intent's bibleCode. A true
     * "pause" extra shows the pause icon and anything else shows play. The extras are read before
     * posting to the UI thread.
     */
    public void onAudioStop(Context context, Intent intent) {
        String code = intent.getStringExtra("bibleCode");
        boolean pause = intent.getBooleanExtra("pause", false);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View audioLayout = mainActivity.findViewById(R.id.audioLayout);
                    AudioView audioView = audioLayout.findViewWithTag("audio_view_" + code);

                    if (audioView != null) {
                        AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
                        if(pause){
                            audioButton.showPause();
                        }else{
                            audioButton.showPlay();
                        }
                    }
                } catch (Throwable e) {
                    Log.e("jalbeza", "onAudioStop:" + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * 播放进度通知
     *
     * @param context
     * @param intent
     */
    public void onAudioProgress(Context context, Intent intent) {
        int currentPosition = intent.getIntExtra("currentPosition", 0);
        int duration = intent.getIntExtra("duration", 0);
        // When the "verse_scroll" setting is off (it defaults to on), progress events are dropped
        // entirely, including the seek bar update.
        SharedPreferences settings = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean verseScroll = settings.getBoolean("verse_scroll", true);
        if (verseScroll) {
            mainActivity.runOnUiThread(() -> {
                try {
                    opAudioProgress(currentPosition, duration);
                } catch (Exception e) {
                    Log.e("jalbeza", "Audio progress:" + e.getMessage(), e);
                }
            });
        }
    }

    /**
     * Does nothing unless the player is playing. On each tick it shows the pause icon on the view
     * found by the player's bible code.
     */
    void opAudioProgress(int currentPosition, int duration) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        boolean isPlaying = audioPlayer.isPlaying();
        if (!isPlaying) {
            return;
        }
        int bookId = (int) audioPlayer.getParam("bookId");
        int chapterId = (int) audioPlayer.getParam("chapterId");
        String bibleCode = (String) audioPlayer.getParam("bibleCode");

        View audioLayout = mainActivity.findViewById(R.id.audioLayout);
        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);

        if (audioView != null) {
            AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
            audioButton.showPause();

            SeekBar musicProgress = audioView.findViewById(R.id.music_progress);
            TextView durationText = audioView.findViewById(R.id.music_duration);

            boolean isCurrentIndex = (bookId == audioView.bookId && chapterId == audioView.chapterId);

            if (isCurrentIndex) {
                // The update is skipped while the user holds the seek bar or when its max is 0,
                // and duration > 0 avoids dividing by zero. For example, max 100, position 30000
                // ms and duration 120000 ms give progress 25 and the text "0:30/2:0".
                if (!musicProgress.isPressed() && musicProgress.getMax() > 0) {
                    if (duration > 0) {
                        musicProgress.setProgress(musicProgress.getMax() * currentPosition / duration);
                        int totalMin = duration / 1000 / 60 % 60;
                        int totalSec = duration / 1000 % 60;
                        int startMin = currentPosition / 1000 / 60 % 60;
                        int startSec = currentPosition / 1000 % 60;
                        durationText.setText(startMin + ":" + startSec + "/" + totalMin + ":" + totalSec);
                    }
                }
            } else {
                // When the view shows a different chapter, the bar is reset to 0 unless it is
                // being held, and the time text is cleared.
                if (!musicProgress.isPressed() && musicProgress.getMax() > 0) {
                    musicProgress.setProgress(0);
                }
                durationText.setText("");
            }

            // Passes the position to the verse manager only for the chapter on screen and a known
            // bible code.
            if (isCurrentIndex) {
                if (bibleCode != null) {
                    verseManager.processAudioProgress(currentPosition, bibleCode);
                }
            }
        }
    }

    /**
     * Hands the paid-version request to the activity's clickAdFree.
     */
    void onClickPaidVersion(Context context, Intent intent) {
        mainActivity.clickAdFree();
    }

}
