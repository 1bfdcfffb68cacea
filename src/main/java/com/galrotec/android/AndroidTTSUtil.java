/*
 * Manages one shared TextToSpeech engine for the app through static state. enableTts asks the
 * system to check voice data, the activity result goes to processTTSActivityResult, which creates
 * the engine on success, and the engine's init callback then goes to processTTSInit.
 * processTTSInit probes English and Chinese and sets the two readiness flags, which speakTTS uses
 * to pick a language for each string. disableTts and shutdownTTS release the engine, returning to
 * the state enableTts starts from.
 */
package com.galrotec.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.jalritro.androidrss.R;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import java.util.HashMap;
import java.util.Locale;

/**
 * Android Text-To-Speech Utility class
 *
 */
public class AndroidTTSUtil {

	/**
	 * Null until the voice-data check passes, and again after a shutdown or when neither language
	 * is available; each method checks it first.
	 */
	private static TextToSpeech mTts = null;

	/**
	 * Both flags are set only in processTTSInit and read by speakTTS to choose a language.
	 */
	private static boolean englishReady = false;
	private static boolean chineseReady = false;

	public static final int REQ_TTS_STATUS_CHECK = 0;

	public static TextToSpeech getTTS() {
		return mTts;
	}

	/**
	 * Does nothing while no engine exists. With both languages ready, each string's language comes
	 * from getStringLanguage. With only English ready, English is used. The last branch, Chinese,
	 * also covers the time before processTTSInit has run, when both flags are still false.
	 */
	public static void speakTTS(String str, int queueMode, HashMap<String,String> evt) {
		if (mTts != null) {
			boolean engineSet = false;

			if (englishReady && chineseReady) {
				if (Locale.ENGLISH.equals(getStringLanguage(str))
						&& englishReady) {
					mTts.setLanguage(Locale.ENGLISH);
					engineSet = true;
				} else if (Locale.CHINESE.equals(getStringLanguage(str))
						&& chineseReady) {						
					mTts.setLanguage(Locale.CHINESE);
					engineSet = true;
				}

				if (!engineSet && !Locale.ENGLISH.equals(mTts.getLanguage()))
					mTts.setLanguage(Locale.ENGLISH);
			} else if (englishReady) {
				if (!Locale.ENGLISH.equals(mTts.getLanguage()))
					mTts.setLanguage(Locale.ENGLISH);
			} else {
				if (!Locale.CHINESE.equals(mTts.getLanguage()))
					mTts.setLanguage(Locale.CHINESE);
			}			
			
			mTts.speak(str, queueMode, evt);			
		}
	}

	/**
	 * check whether TTS voice data is available
	 * 
	 * @param activity
	 */
	public static void enableTts(Activity activity) {
		// Starts the check only when no engine exists; the answer reaches the activity's
		// onActivityResult under REQ_TTS_STATUS_CHECK.
		if (mTts == null) {

			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

			activity.startActivityForResult(checkIntent, REQ_TTS_STATUS_CHECK);

		}
	}

	/**
	 * Stop TTS engine and release its resource
	 */
	public static void disableTts() {
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}

	}

	/**
	 * process activity result return from TTS enable activity
	 * 
	 * @param context
	 * @param requestCode is the request id
	 * @param resultCode is the result code
	 * @param data
	 */
	public static void processTTSActivityResult(Context context, TextToSpeech.OnInitListener myTTSListener, int requestCode,
			int resultCode, Intent data) {
		// Other request codes are ignored. Only a passing check creates the engine; missing data,
		// failure and unknown codes just show a toast.
		if (requestCode == REQ_TTS_STATUS_CHECK) {
			switch (resultCode) {
			case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
				AndroidUtil.showToastMessage(context, context.getResources()
						.getString(R.string.missing_voice_data));
				if (Util.DEBUG) {
					Logger.log("TTS Missing data");
				}
				break;
			case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
				// processTTSInit uses this field, so it relies on the engine being stored here
				// before the listener's onInit calls it.
				mTts = new TextToSpeech(context, myTTSListener);
				if (Util.DEBUG) {
					Logger.log("Speech test pass");
				}
				break;
			case TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL:
			default:
				AndroidUtil.showToastMessage(context, context.getResources()
						.getString(R.string.voice_data_fail));
				if (Util.DEBUG) {
					Logger.log("TTS check Failed");
				}
			}
		}
	}

	/**
	 * Check TTS language availability after the engine is initialized
	 * 
	 * @param status
	 */
	public static void processTTSInit(Context context, int status) {
		if (status == TextToSpeech.SUCCESS) {
			/*
			 * Set preferred language to US english.
			 * Note that a language may not be available, and the result will indicate this.
			 */
			int enLang = mTts.setLanguage(Locale.US);
			// Chinese is set last, so whenever it is available the engine is left on Chinese. For
			// example, LANG_AVAILABLE for English and LANG_NOT_SUPPORTED for Chinese leaves only
			// englishReady true.
			int chLang = mTts.setLanguage(Locale.CHINESE);

			englishReady = false;
			chineseReady = false;
			
			//Check for English
			if (enLang != TextToSpeech.LANG_MISSING_DATA
					&& enLang != TextToSpeech.LANG_NOT_SUPPORTED) {					
				englishReady = true;
			}
				  
			
			//Check for Chinese					
			if (chLang != TextToSpeech.LANG_MISSING_DATA
					&& chLang != TextToSpeech.LANG_NOT_SUPPORTED) {					
				chineseReady = true;
			}			
			
			//Final check
			if (!englishReady && !chineseReady) {
				mTts.stop();
				mTts.shutdown();
				mTts = null;
				AndroidUtil.showToastMessage(
						context,
						context.getResources().getString(
								R.string.missing_lang_data));
			}else{
				// Reports which languages can be used, both as a toast and spoken through the new
				// engine.
				if(englishReady && chineseReady){
					AndroidUtil.showToastMessage(
							context,
							context.getResources().getString(R.string.init_tts_succ));
					getTTS().speak(context.getResources().getString(R.string.init_tts_succ),					   
							TextToSpeech.QUEUE_ADD,
							null);
				}else if(englishReady){
					AndroidUtil.showToastMessage(
							context,
							context.getResources().getString(R.string.tts_only_english));
					getTTS().speak(context.getResources().getString(R.string.tts_only_english),					   
							TextToSpeech.QUEUE_ADD,
							null);
				}else{
					AndroidUtil.showToastMessage(
							context,
							context.getResources().getString(R.string.tts_only_chinese));
					getTTS().speak(context.getResources().getString(R.string.tts_only_chinese),					   
							TextToSpeech.QUEUE_ADD,
							null);
				}
			}
			
		}
	}

	/**
	 * Does the same as disableTts.
	 */
	public static void shutdownTTS() {
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}

	}

	/**
	 * Stops the current speech but keeps the engine for later calls.
	 */
	public static void stopTTS() {
		if (mTts != null) {
			mTts.stop();
		}
	}

	/**
	 * set utterance completed listener
	 * 
	 * @param listener
	 * @return
	 */
	public static int setOnUtteranceCompletedListener(TextToSpeech.OnUtteranceCompletedListener listener) {
		// Since SDK 15 the engine wraps a null listener and calls it on a late report: clear it instead.
		if (listener == null && mTts != null && Build.VERSION.SDK_INT >= 15) {
			return mTts.setOnUtteranceProgressListener(null);
		}
		// Returns -1 when no engine exists; otherwise returns the engine's own result code.
		return mTts != null ? mTts.setOnUtteranceCompletedListener(listener)
				: -1;
	}

	/**
	 * 得到字符串的语音，目前不能分辨混合语言
	 * 
	 * @param charseq
	 * @return
	 */
	public static Locale getStringLanguage(String charseq) {
		// Counts non-whitespace characters below 0x100 as English and those at or above 0x2e80 as
		// Chinese; those in between count for neither. English wins only when its count is more
		// than four times the Chinese count. For example, "Hello 世界" gives 5 and 2, and 5 > 8 is
		// false, so CHINESE. An empty string gives 0 > 0 and also returns CHINESE, while null
		// returns ENGLISH.
		if (charseq != null) {

			int countEnglish = 0;
			int countChinese = 0;

			char[] cc = charseq.toCharArray();
			for (int i = 0; i < cc.length; i++) {
				if (Character.isWhitespace(cc[i])) {
					continue;
				} else {
					if (cc[i] < 0x100) {
						countEnglish++;
					} else if (cc[i] >= 0x2e80) {
						countChinese++;
					}
				}
			}

			// ENGLISH is the default one
			if (countEnglish > countChinese * 4) {
				return Locale.ENGLISH;
			} else {
				return Locale.CHINESE;
			}
		}

		return Locale.ENGLISH;

	}
}
