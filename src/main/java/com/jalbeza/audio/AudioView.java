/*
 * A horizontal row of audio controls for one chapter, built by buildView in one of two layouts: a
 * text-to-speech play button that starts or stops SpeakPlayService, or a play/stop/download set
 * with a seek bar and a tappable label. Callers fill the public fields (bibleCode, bookId,
 * chapterId, downloadUrl, fileName, filePath, verse times) before the buttons are used, since
 * every handler reads them. Play and download taps become intents to AudioPlayService, while
 * pause, stop and seek act directly on the shared AudioPlayer singleton, branching on its
 * playerStatus. A popup reached from the label or a finished download button offers deleting local
 * chapter files or sharing the current one by email.
 */
package com.jalbeza.audio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.io.File;
import java.io.FileFilter;

/**
 * Audio play/stop/download
 *
 */

public class AudioView extends LinearLayout implements View.OnClickListener {
	
	public String bibleCode;
	public int bookId;
	public int chapterId;
	public String downloadUrl;
	public String fileName;
	public String filePath;
	/**
	 * Sent to AudioPlayService as startPlayTime on every play request; the end time is attached
	 * only when repeatMode is 2.
	 */
	public int verseStartPlayTime;
	public int verseEndPlayTime;   //used to single verse play

	public DownloadListener downloadListener;

	/**
	 * Notified after deleteAudioConfirm runs, whichever delete option was chosen; may stay null.
	 */
	private FileDeleteListener fileDeleteListener;

	private AudioButton playButton;
	private AudioButton stopButton;
	//music download button
	private DownloadButton downloadButton;
	
	/**
	 * Set by buildView and decides which layout and handlers exist; in the TTS layout only
	 * playButton is looked up, so stopButton and downloadButton stay null.
	 */
	private int audioType;

	/**
	 * Stored for callers only; nothing in this class reads topicId or commentId.
	 */
	private int topicId;
	private int commentId;

	public AudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Must be called once after construction and before any tap or updateUI, because it inflates
	 * the child views into this layout and wires their listeners; the button fields are null until
	 * then.
	 */
	public void buildView(int audioType) {
		this.audioType = audioType;
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());

		if (audioType == BibleConfig.AUDIO_TYPE_TTS) {
			layoutInflater.inflate(R.layout.audio_tts_player, this, true);
			initSpeakView();
		} else {
			layoutInflater.inflate(R.layout.audio_player, this, true);
			initAudioView(this.getContext());
		}
	}

	/**
	 * The play button starts SpeakPlayService reading this chapter, or stops it while it reads.
	 */
	void initSpeakView() {
		playButton = findViewById(R.id.audioPlay);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext().getApplicationContext(), SpeakPlayService.class);
				// SpeakPlayService.isSpeaking is a static flag, so the button toggles the one
				// shared speech session.
				if (SpeakPlayService.isSpeaking) {
					getContext().stopService(intent);
				} else {
					// The bible code goes to the service through a static field rather than the
					// intent, so it is set before startService.
					SpeakPlayService.bibleCode = bibleCode;
					intent.putExtra("bookId", bookId);
					intent.putExtra("chapterId", chapterId);
					playButton.showPause();
					getContext().startService(intent);
				}
			}
		});
	}

	void initAudioView(Context context) {
		playButton = findViewById(R.id.audioPlay);
		playButton.setOnClickListener(this);
		stopButton = findViewById(R.id.audioStop);
		stopButton.setOnClickListener(this);
		downloadButton = findViewById(R.id.audioDownload);
		downloadButton.setOnClickListener(this);

		TextView tv = findViewById(R.id.music_label);
		// Tapping the label opens the same delete/share popup as a finished download button,
		// anchored to the label; nothing shows if the chapter file is absent.
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				longClickDownloadButton(context, tv);
			}
		});

		final SeekBar seekBar = findViewById(R.id.music_progress);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeking applies only when the player holds audio of this view's bible code and
				// is in status 2 or 3; the fraction progress/max, e.g. 30 of 120 giving 0.25, goes
				// to seekTo, and a zero max is skipped to avoid dividing by zero.
				AudioPlayer playerInstance = AudioPlayer.getInstance();
				String oldBibleCode = (String) playerInstance.getParam("bibleCode");
				if (oldBibleCode != null && oldBibleCode.equalsIgnoreCase(bibleCode)) {
					if ((playerInstance.playerStatus == 2 || playerInstance.playerStatus == 3)
							&& seekBar.getMax() > 0) {
						playerInstance.seekTo((seekBar.getProgress() * 1.0) / seekBar.getMax());
					}
				}
			}
		});
	}

	/**
	 * long click download button to show addition options - delete audio file
	 * @param context
	 * @param anchorView - tips show beside this button
	 */
	void longClickDownloadButton(Context context, View anchorView) {
		// The popup needs a downloaded file: the folder from AudioLink.getLocalFilePath plus
		// fileName must exist, otherwise the method returns without showing anything.
		String bookFilePath = AudioLink.getLocalFilePath(context);
		File localFile = new File(bookFilePath, fileName);
		if (!localFile.exists()) {
			return;
		}

		final ListPopupWindow listPopupWindow = new ListPopupWindow(context);
		String[] deleteArray = context.getResources().getStringArray(R.array.delete_audio_array);
		ArrayAdapter<String> deleteListAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1,
				deleteArray);
		listPopupWindow.setAdapter(deleteListAdapter);
		listPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		listPopupWindow.setWidth(Util.dip2px(context, 150));
		listPopupWindow.setAnchorView(anchorView);
		listPopupWindow.setModal(true);	
		listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listPopupWindow.dismiss();
				// Rows 0 to 2 of delete_audio_array map straight to deleteAudio's pos codes; any
				// later row shares the file.
				if (position < 3) {   //delete audio file
					deleteAudio(context, position);
				} else {
					shareAudio(context);
				}
			}
		});
		listPopupWindow.show();
	}

	/**
	 * delete existing audio file
	 * @param context
	 * @param pos - 0: delete all audio files
	 *              1: delete all audio file before current chapter
	 *              2: only delete current chapter audio file
	 */
	void deleteAudio(Context context, final int pos) {
		// Only asks for confirmation; the message is chosen from pos (0 all, 1 earlier chapters,
		// anything else current) and nothing is deleted unless OK is pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(true);
		builder.setTitle(R.string.delete_audio_file);
		builder.setMessage(pos == 0 ? getResources().getString(R.string.delete_all_audio)
				: (pos == 1 ? getResources().getString(R.string.delete_before_audio)
						: getResources().getString(R.string.delete_current_audio)));

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteAudioConfirm(context, pos);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
    }

	/**
	 * Works in the folder from AudioLink.getLocalFilePath. pos 2 removes just fileName; pos 0 and
	 * 1 scan the folder for names shaped like bible_<book>_<chapter>_<rest>.mp3.
	 */
	void deleteAudioConfirm(Context context, final int pos) {
		String bookFilePath = AudioLink.getLocalFilePath(context);
		File bookFileDir = new File(bookFilePath);
		DownloadButton downloadButton = findViewById(R.id.audioDownload);
		if (pos == 2) {
			new File(bookFilePath, fileName).delete();
			downloadButton.reset();
		} else {
			File[] fileArray = bookFileDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.getName().matches("bible_\\d+_\\d+_.*.mp3")) {
						if (pos == 0) return true;
						else if (pos == 1) {
							// For pos 1 the name without its extension is split on underscores;
							// e.g. bible_3_12_x.mp3 gives book 3, chapter 12, and is deleted when
							// the current position is book 3 chapter 13 or any later book.
							String[] values = pathname.getName().substring(0, pathname.getName().lastIndexOf(".")).split("_");
							int fileBookId = Integer.parseInt(values[1]);
							int fileChapterId = Integer.parseInt(values[2]);
							if (fileBookId < bookId || (fileBookId == bookId && fileChapterId < chapterId)) {
								return true;
							}
						}
					}
					return false;
				}
			});
			for (File toDeleteFile: fileArray) {
				toDeleteFile.delete();
			}
			// Only pos 0 and 2 reset the button, since pos 1 removes only chapters before the
			// current one.
			if (pos == 0) downloadButton.reset();
		}
		// Fires after every option, even when no file matched.
		if (fileDeleteListener != null) fileDeleteListener.onFileDeleted();
    }

	/**
	 * send audio file to friends
	 * @param context
	 */
	void shareAudio(Context context) {
		// Shares from the same local folder as the popup; the subject is formatted with the book
		// name and chapter number.
		String bookFilePath = AudioLink.getLocalFilePath(context);
		File localFile = new File(bookFilePath, fileName);
		if (localFile.exists()) {
			String bookName = AudioLink.getBookNameByBookId(bibleCode, bookId);
			String subject = String.format(context.getResources().getString(R.string.share_audio), bookName, chapterId);
			String content = context.getResources().getString(R.string.like_audio_install)
					+ ":\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName();
			// From Android N on, the file goes out as a content URI from the app's FileProvider
			// (authority is the package name plus .provider), since plain file URIs cannot be
			// passed to other apps there; older versions use Uri.fromFile.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri fileUri = FileProvider.getUriForFile(context,
						context.getApplicationContext().getPackageName() + ".provider", localFile);
				Util.sendEmailWithAttachments(context, null, subject, content, fileUri);
			} else {
				Util.sendEmailWithAttachments(context, null, subject, content, Uri.fromFile(localFile));
			}
		} else {
			Snackbar.make(this, R.string.audio_not_exist, Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * play audio controller
	 * @param repeatMode
	 */
	public void startPlayAudio(int repeatMode) {
		// Without a URL the chapter has no audio: the play button reverts, a snackbar explains,
		// and no service is started.
		if (downloadUrl == null) {
			AudioButton playButton = findViewById(R.id.audioPlay);
			playButton.showPlay();
			Snackbar.make(this, R.string.no_audio_chapter, Snackbar.LENGTH_LONG).show();
			return;
		}

		AudioPlayer playerInstance = AudioPlayer.getInstance();
		Intent intent = new Intent(this.getContext().getApplicationContext(), AudioPlayService.class);
		intent.setAction("audio");
		intent.putExtra("bookId", bookId);
		intent.putExtra("chapterId", chapterId);
		intent.putExtra("bibleCode", bibleCode);
        // 播放之前的链接地址不一致，同 待播放的播放链接地址不一致，那么采用onlineUrl
        if (playerInstance.audioUrl == null || playerInstance.playerStatus == 0
				|| (!playerInstance.audioUrl.equalsIgnoreCase(downloadUrl) && !playerInstance.audioUrl.endsWith(fileName))) {
			// Name, path and URL are sent only when the player has no audio, is in status 0, or
			// holds something other than this chapter (neither the same URL nor a path ending in
			// fileName); otherwise the intent carries only position and play options.
			intent.putExtra("fileName", fileName);
			intent.putExtra("filePath", filePath);
			intent.putExtra("downloadUrl", downloadUrl);
		}
		intent.putExtra("repeatMode", repeatMode);
		intent.putExtra("startPlayTime", verseStartPlayTime);
		// Only repeat mode 2 attaches endPlayTime; other modes get just startPlayTime.
		if (repeatMode == 2) intent.putExtra("endPlayTime", verseEndPlayTime);

		getContext().startService(intent);
	}

    @Override
    public void onClick(final View view) {
		// Dispatches by view id; the play button branches on AudioPlayer.playerStatus for values 0
		// to 3, and any other status does nothing.
		final AudioPlayer playerInstance = AudioPlayer.getInstance();

		if (view.getId() == R.id.audioStop) {
            AudioButton playButton = findViewById(R.id.audioPlay);
            playButton.showPlay();
            playerInstance.stop();
        } else if (view.getId() == R.id.audioPlay) {
            final AudioButton playButton = (AudioButton) view;
            // Status 2: pause, flip the notification's button, and broadcast onAudioStop locally
            // with this bible code so listeners update their UI.
            if (playerInstance.playerStatus == 2) {
				playerInstance.pause();
				MediaNotificationManager.getInstance(false).updatePlayButton(getContext(), true);

				Intent intent = new Intent();
				intent.setAction("com.jalbeza.audio");
				intent.putExtra("status", "onAudioStop");
				intent.putExtra("bibleCode", bibleCode);
				LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
            } else if (playerInstance.playerStatus == 1) {
            	//send broadcast to reset UI
				playerInstance.resetMediaPlayer();
				// Status 1: the player is reset and the same local onAudioStop broadcast is sent.
				Intent intent = new Intent();
				intent.setAction("com.jalbeza.audio");
				intent.putExtra("status", "onAudioStop");
				intent.putExtra("bibleCode", bibleCode);
				LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
            } else if (playerInstance.playerStatus == 3) {
				// Status 3: the stored bookId and chapterId params are unboxed to int, so they
				// must be present whenever status is 3; the verse_repeat preference is cleared
				// before either branch.
				int oldBookId = (Integer) playerInstance.getParam("bookId");
				int oldChapterId = (Integer) playerInstance.getParam("chapterId");
				String oldBibleCode = (String) playerInstance.getParam("bibleCode");
				getContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE)
						.edit().remove("verse_repeat").apply();
            	// Same chapter and bible code: play again with repeat mode 0 and startPlayTime 0,
            	// showing pause and spin; otherwise the old chapter is reset and this one
            	// requested.
            	if (oldBookId == bookId && oldChapterId == chapterId && oldBibleCode != null && oldBibleCode.equalsIgnoreCase(bibleCode)) {
            		playerInstance.repeatMode = 0;
					playerInstance.startPlayTime = 0;
					playerInstance.play(this.getContext());
					playButton.showPause();
					playButton.startSpin();
				} else {
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								//reset the current playback before starting the new chapter
								playerInstance.resetMediaPlayer();
								// The reset runs off the UI thread, with a 150 ms pause before
								// starting the new chapter on the UI thread, since startPlayAudio
								// touches views. Any exception in this thread is dropped.
								sleep(150);
								post(() -> startPlayAudio(0));
							} catch (Throwable e) {
							}
						}
					};
					thread.start();
				}
				// Runs for both branches of status 3.
				MediaNotificationManager.getInstance(false).updatePlayButton(getContext(), true);
			} else if (playerInstance.playerStatus == 0) {
				// Status 0: nothing loaded, so the button shows pause, verse_repeat is cleared and
				// a fresh play request is sent; then POST_NOTIFICATIONS is requested with request
				// code 200.
				playButton.showPause();
				getContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().remove("verse_repeat").apply();
				startPlayAudio(0);
				Util.requestPermission(Util.getActivityFromView(view), Manifest.permission.POST_NOTIFICATIONS, 200, Build.VERSION_CODES.TIRAMISU);
            }
        } else if (view.getId() == R.id.audioDownload) {
			DownloadButton downloadButton = (DownloadButton) view;
			TaskRunner taskRunner = TaskRunner.getInstance();
			// A tap during a running download cancels it, unless a cancel is already in progress,
			// in which case only a snackbar appears; after cancelling, the button shows a tick if
			// a file passing Util.isMp3File already sits at filePath, else the download state.
			if (taskRunner.isDownloading.get()) {
				if (taskRunner.isCancelling.get()) {
					Snackbar.make(this, R.string.cancelling_download_toast, Snackbar.LENGTH_SHORT).show();
					return;
				}
				taskRunner.cancelTask();
				if (new File(filePath, fileName).exists() && Util.isMp3File(filePath, fileName)) {
					downloadButton.setDownloadSuccess();
				} else {
					downloadButton.reset();
				}
			} else if (new File(filePath, fileName).exists() && Util.isMp3File(filePath, fileName)) {
				// A complete file turns the tap into the delete/share popup.
				longClickDownloadButton(this.getContext(), downloadButton);
			} else {
				// Otherwise the download is handed to AudioPlayService with action download.
				Intent intent = new Intent(this.getContext().getApplicationContext(), AudioPlayService.class);
				intent.setAction("download");
				intent.putExtra("bookId", bookId);
				intent.putExtra("chapterId", chapterId);
				intent.putExtra("bibleCode", bibleCode);
				// a row without a bible code (forum audio) hands on its own URL, name and folder
				intent.putExtra("downloadUrl", downloadUrl);
				intent.putExtra("fileName", fileName);
				intent.putExtra("filePath", filePath);
				getContext().startService(intent);
			}
		}
    }
	
	/**
	 * Syncs the buttons with disk and the player: the download state from filePath/fileName, and
	 * pause only when the player is playing this chapter's URL or a path ending in fileName; it
	 * never switches the play button back to play.
	 */
	public void updateUI() {
		if (new File(filePath, fileName).exists()) {
			downloadButton.setDownloadSuccess();
		} else {
			downloadButton.reset();
		}

		AudioPlayer playerInstance = AudioPlayer.getInstance();
		if (playerInstance.isPlaying() && (playerInstance.audioUrl.equalsIgnoreCase(downloadUrl) || playerInstance.audioUrl.endsWith(fileName))) {
			playButton.showPause();
		}
	}
	
	public void setFileDeleteListener(FileDeleteListener listener) {
		fileDeleteListener = listener;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public int getAudioType() {
		return this.audioType;
	}
}
