/*
 * Turns speech requests into spoken topic lists and relays playback events to registered
 * DeviceListeners. At construction it instantiates each class in adapterClasses by reflection and
 * maps each of its trigger keys to that creator. getResult then picks the creator by pluginName
 * and stores its list in pendingTopics, and getSetting takes that list and starts a
 * PersonalCaster, so getResult must come first. SpeechEventHandler receives the caster's
 * callbacks, updates card data, special priority and history, and notifies listeners. getStatus
 * stops the caster and releases the special priority locked in startSpeech.
 */
package app.speech2;

import app.db.ScenarioHistory;
import app.history2.SpeakCountHistoryDao;
import app.model.TextHolder;
import app.scenario.speak.AbstractSpeakListCreator;
import app.scenario.speak.ActiveTriggerSpeakListCreator;
import app.scenario.speak.BatterySpeakListCreator;
import app.scenario.speak.DropSpeakListCreator;
import app.scenario.speak.EmoMemoTriggerSpeakListCreator;
import app.scenario.speak.ExternalTriggerPlanner2;
import app.scenario.speak.HeadsetSpeakPlanner;
import app.scenario.speak.LightDetectionSpeakPlanner;
import app.scenario.speak.NotificationCallSpeakPlanner;
import app.scenario.speak.PutDownSpeakPlanner;
import app.scenario.speak.PlannerTriggerSpeakPlanner;
import app.scenario.speak.ShakeSpeakPlanner;
import app.scenario.speak.VoiceSearchSpeakListCreator;
import app.storage.TopicCatalog;
import app.util.DebugLog;
import app.util.EmopaLogFile;
import app.util.EventLogger;
import emo.percent.EmoPercentStore;
import settings.AppPreferences;
import speech.PersonalCaster;
import speech.SpeechItem;
import speech.SpeechItem.CardType;

import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;
import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.CommentData;

public class SpeechResolver2 implements DeviceService {

	private PersonalCaster speaker;
	/**
	 * Static, so it is shared by all instances: getResult sets it and onItemStart reads it to
	 * label log lines.
	 */
	private static String currentTopic;
	private Context context;
	private Handler handler;
	private IScenarioManager scenarioManager;
	/**
	 * Maps each trigger key to its creator. One creator can sit under several keys, and a later
	 * class with the same key replaces an earlier one.
	 */
	private Map topicAdapters = new HashMap();

	private SpeakPlannerAdapter plannerAdapter;
	private TextHolder speakSource = new TextHolder("speak");
    private List listeners = new ArrayList();

	/**
	 * Each listed class needs a constructor taking (IScenarioManager, SpeakPlannerAdapter) and
	 * must be an AbstractSpeakListCreator.
	 */
	private static final List adapterClasses = new ArrayList(); 
	static {
		adapterClasses.add(BatterySpeakListCreator.class);
		adapterClasses.add(PutDownSpeakPlanner.class);
		adapterClasses.add(ShakeSpeakPlanner.class);
		adapterClasses.add(DropSpeakListCreator.class);
		adapterClasses.add(PlannerTriggerSpeakPlanner.class);
		adapterClasses.add(HeadsetSpeakPlanner.class);
		adapterClasses.add(LightDetectionSpeakPlanner.class);
		adapterClasses.add(ActiveTriggerSpeakListCreator.class);
		adapterClasses.add(EmoMemoTriggerSpeakListCreator.class);
		adapterClasses.add(NotificationCallSpeakPlanner.class);
		adapterClasses.add(VoiceSearchSpeakListCreator.class);
		adapterClasses.add(ExternalTriggerPlanner2.class);
	}
	
//************************************************************
//	DeviceService interface
//************************************************************
	@Override
	public void initialize() {
		scenarioManager.reset();
	}
	
	@Override
	public boolean sendRequest(String scenarioType, String scenarioId, String pluginName, String speechConditionId, int priority,
			int repeat, String option) {
		return scenarioManager.addScenario(scenarioType, scenarioId, pluginName,
				speechConditionId, priority, repeat, option);
	}

	@Override
	public void remove(String pluginName) {
		scenarioManager.removeScenario(pluginName);
	}

	@Override
	public boolean isSupported(String speechConditionId, String plugName) {
		return scenarioManager.updateScenario(speechConditionId, plugName);
	}

	@Override
	public void setListener(DeviceListener listener) {
		// Duplicate listeners, judged by equals, are ignored.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	@Override
	public void cancel(String target) {
	}

	@Override
	public TopicSpeechController.StopResult getStatus(String pluginName) {
		
		// The special priority locked in startSpeech is released even when no caster is running.
		// Nulling speaker lets the next startSpeech create a fresh one.
		plannerAdapter.unlockSpecialPriority(this.speakSource);
    	if (this.speaker != null) {
    		this.speaker.stop();
    		this.speaker = null; 
    		return TopicSpeechController.StopResult.STOP_SUCCESSFULLY;
    	} else {
    		return TopicSpeechController.StopResult.ALREADY_STOPED;
    	}
	}

	/**
	 * Hand-off from getResult to getSetting. getSetting clears it, so a second getSetting without
	 * a new getResult returns ERROR.
	 */
	List pendingTopics = null;
	@Override
	public void setEnabled(boolean enabled) {
	}

	@Override
	public void setMode(int mode) {
	}

	@Override
	public void setSource(String source) {
	}

	@Override
	public void stop() {
		// 未実装
	}

	@Override
	public TopicSpeechController.TopicResult getResult(String pluginName, String topicId, boolean exactly) {
	    SpeechResolver2.currentTopic = pluginName;
	    // pluginName is the trigger key looked up in topicAdapters.
	    AbstractSpeakListCreator adapter2 = (AbstractSpeakListCreator) this.topicAdapters.get(pluginName);
	    pendingTopics = adapter2.createSpeakList(topicId);

    	// A null or empty list yields NO_TOPIC and leaves pendingTopics null.
    	if (this.pendingTopics != null && this.pendingTopics.size() != 0) {
    	    return TopicSpeechController.TopicResult.FOUND;
    	} else {
    	    DebugLog.debugLog("SpeechResolver", "There is no speak topic");
    	    EventLogger.logMessage("[Speak] fail : no topic");
    	    EmopaLogFile.logSmall(2);
    	    pendingTopics = null;
    	    return TopicSpeechController.TopicResult.NO_TOPIC;
    	}
	}

	@Override
	public TopicSpeechController.StartResult getSetting(String option1, String option2, boolean playable, boolean removable) {
    	// The list is taken and cleared before starting, so if startSpeech refuses because the
    	// caster is busy, these items are dropped.
    	List topics = this.pendingTopics;
    	this.pendingTopics = null;
    	
    	if (topics == null || topics.size() == 0) {
    		return TopicSpeechController.StartResult.ERROR;
    	} else {
    		return startSpeech(topics, playable);
    	}

	}

	public SpeechResolver2(Context context, IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlannerAdapter) {
		this.context = context;
		
		handler = new Handler();
		plannerAdapter = speakPlannerAdapter;
		this.scenarioManager = scenarioManager;

		// A single try wraps the whole loop, so the first reflective failure stops the remaining
		// classes from being registered. The error is printed and construction still completes.
		try {
			for (Iterator it=adapterClasses.iterator();it.hasNext();) {
				Class cls = (Class) it.next();
				// getDeclaredConstructor with setAccessible lets non-public constructors be used.
				Constructor create = cls.getDeclaredConstructor(IScenarioManager.class, SpeakPlannerAdapter.class);
				create.setAccessible(true);
				
				//トリガーキーに対応したの計画者オブジェクトを生成
				// Creates a plan object corresponding to the trigger key.
				AbstractSpeakListCreator adapter = (AbstractSpeakListCreator)create.newInstance(scenarioManager, speakPlannerAdapter);
				adapter.setContext(context);
				String[] triggerKeys = adapter.getTriggerKeys();
				for (int i=0, max_i=triggerKeys.length; i<max_i ; i++) {
					this.topicAdapters.put(triggerKeys[i], adapter);
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	 
	}

	/**
	 * onItemStart calls this only with a positive item timestamp, taken as milliseconds. For
	 * example, 1500 runs the dispatch about 1.5 s later on the timer's thread.
	 */
	private void callDelayed(Runnable r, long delay) {
		if (delay <= 0) {
			new Thread(r).start();
		}
	
		// A new Timer is created on every call, so each delayed dispatch runs on its own timer
		// thread, which is cancelled once the task has run.
		Timer timer = new Timer();
		TimerTask delayTimerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					r.run();
				} finally {
					timer.cancel();
				}
			}
		};
		try {
			timer.schedule(delayTimerTask, delay);
		} catch (IllegalStateException e) {
			timer.cancel();
			DebugLog.logError("SpeechResolver", "callRunnableDelayed failed: " + delay);
		}
	}
	
	
	private void handleCardEvent(SpeechItem item) {
			CardType cardtype = item.getCardType();
			// Card types other than Comment and InfoCard, and InfoCards with no title, change
			// nothing.
			if (cardtype == CardType.Comment) {
				CommentData.getInstance().set(item.getLabel(), null, item.getVoiceName());
			} else if (cardtype == CardType.InfoCard) {
			 String title = item.getTitle();
			 if (title != null) {
				 if (title.startsWith("Greeting")) {
						// AppPreferencesのGreetingCommentKeyを更新
						 AppPreferences.getInstance().putString("GreetingCommentKey", item.getLabel());
				 } else if ("OfficeInout".equals(title)) {
 				     // 在席・離席コメントを更新
					 CommentData.getInstance().set(item.getLabel(), null, null);
				 }
			 }
         }
	}
	
	private void speakTopic(SpeechItem item) {
		try {
        	CardType cardtype = item.getCardType();
        	
        	// The one-element list names the topic: "Comment" for comment cards and the title for
        	// info cards. Other types skip setSpecialPriority.
        	ArrayList topicList = new ArrayList();
        	if (cardtype == CardType.Comment) {
        		topicList.add("Comment");
				plannerAdapter.setSpecialPriority(this.speakSource, topicList, true);
        	} else if (cardtype == CardType.InfoCard) {
        	 String title = item.getTitle();
        	 topicList.add(title);
			 plannerAdapter.setSpecialPriority(this.speakSource, topicList, true);
         }
        }
        catch (IllegalArgumentException e) {
            // The exception is only logged, so resetSpeech still runs next in the dispatch order.
            DebugLog.logError("SpeechResolver",e.toString() );
        }
	}
	
	private void resetSpeech(SpeechItem item) {
		CardType cardtype = item.getCardType();
    	if (cardtype == CardType.Comment) {
    		// Shows the planner for the same topic name that speakTopic used for this card type.
    		plannerAdapter.showPlanner(this.speakSource, "Comment");
    	} else if (cardtype == CardType.InfoCard) {
    		String title = item.getTitle();
    		plannerAdapter.showPlanner(this.speakSource, title);
        }
	}
      
	private TopicSpeechController.StartResult startSpeech(List speechItems, boolean isShowCard) {
		// A new caster starts only if none exists or the current one has finished. Special
		// priority is locked before it starts and unlocked again in getStatus.
		if (speaker == null || !speaker.isSpeaking()) {
			plannerAdapter.lockSpecialPriority(this.speakSource);
    		speaker = new PersonalCaster(this.context, handler);
			speaker.setListener(new SpeechEventHandler());
    		speaker.start(speechItems,isShowCard);
	    	return TopicSpeechController.StartResult.START_SUCCESSFULLY;
    	} else {
    		DebugLog.debugLog("SpeechResolver", "don't speaking for personalcaster is speaking now");
    		EventLogger.logMessage("[Speak] fail : personalcaster is speaking now");
    		EmopaLogFile.logSmall(7);
    		return TopicSpeechController.StartResult.ERROR;
    	}
        
	} 

    /**
     * Callbacks from the PersonalCaster. Listeners get onMessage at each item start, onFailed at
     * each item end, and onToggled(false) when all items are done.
     */
    public class SpeechEventHandler implements PersonalCaster.PlaybackListener {

		@Override
		public void onAllDone() {
			DebugLog.debugLog("SpeechResolver", "AllPlayEnd called");
			for (Iterator iter = SpeechResolver2.this.listeners.iterator(); iter
					.hasNext();) {
				((DeviceListener)iter.next()).onToggled(false);
			}
			
		}

		@Override
		public void onItemDone(SpeechItem item) {
			String cardId = item.getItemKey();
			CharacterStore store = CharacterRepositoryProvider.getInstance(context);
			// The store is initialized before the current package is read for the history record.
			store.initialize();
			String packageId = store.getCurrentPackage();
			
			try {
				// A non-numeric SelectionId skips the recordView, onEmoSpeak and recordOpen calls,
				// but listeners still get onFailed with the card id.
				int selectionId = Integer.parseInt(item.getExtra("SelectionId"));
				ScenarioHistory.recordView(SpeechResolver2.this.context,packageId,cardId,selectionId);

				final SpeakPermissionChecker checker =
					new SpeakPermissionChecker(SpeechResolver2.this.context);
				boolean permitSpeak = checker.canSpeak();
				long currentTime = Calendar.getInstance().getTimeInMillis();  
				EmoPercentStore.onEmoSpeak(SpeechResolver2.this.context, 
						currentTime, cardId, 0, permitSpeak);
				SpeakCountHistoryDao.recordOpen(SpeechResolver2.this.context);
			} catch(NumberFormatException e) {
				DebugLog.logError("SpeechResolver","unexpected selection Id");
			}

			for (Iterator iter = SpeechResolver2.this.listeners.iterator(); iter
					.hasNext();) {
				((DeviceListener)iter.next()).onFailed(cardId);
			}
		}

		private void dispatchEvent(SpeechItem item) {
			// Runs the same three steps, in the same order, as the immediate branch of
			// onItemStart.
			SpeechResolver2.this.handleCardEvent(item);
			SpeechResolver2.this.speakTopic(item);
			SpeechResolver2.this.resetSpeech(item);
		}
		
		@Override
		public void onItemStart(SpeechItem item) {
			DebugLog.debugLog("SpeechResolver", "setSpecialPriority call(true)" + item.getItemKey());
			long time = item.getTimestamp();
			// A positive timestamp defers the card handling to a timer thread via callDelayed.
			// Zero or less runs it now on the calling thread, before the log lines.
			if (time > 0) {
				SpeechResolver2.this.callDelayed(() -> dispatchEvent(item),time);
			} else {
				SpeechResolver2.this.handleCardEvent(item);
				SpeechResolver2.this.speakTopic(item);
				SpeechResolver2.this.resetSpeech(item);
			}

			// A non-numeric SelectionId skips the log lines, but listeners below are still
			// notified.
			try {
				int selectionId = Integer.parseInt(item.getExtra("SelectionId"));
				String onlyLogMessage = "[Speak] " + SpeechResolver2.currentTopic + " : " + item.getItemKey() + " No " + selectionId;
				EventLogger.logMessage(onlyLogMessage);
				EmopaLogFile.logFourFields(TopicCatalog.idOf(SpeechResolver2.currentTopic), TopicCatalog.indexOfName(item.getItemKey()), selectionId);
			} catch(NumberFormatException e) {
				DebugLog.logError("SpeechResolver","unexpected selection Id");
			}

			for (Iterator iter = SpeechResolver2.this.listeners.iterator(); iter
					.hasNext();) {
				((DeviceListener)iter.next()).onMessage(item.getItemKey());
			}
		}
	}

}
