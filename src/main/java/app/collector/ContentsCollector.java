/*
 * Routes variable reads by key to the collector that declares that key. The constructor builds
 * every collector, plus two optional ones when the device supports them. registerProvider records
 * each declared key, with its value type and owning collector, in two maps. Reads look up the
 * owner, fail with UnknownVariableException for unknown keys, and otherwise delegate. Number and
 * string reads remember the collector in use so that reset can notify it, and release resets every
 * registered collector.
 */
package app.collector;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.environment.listener.KeyListener;
import app.util.DebugLog;
import app.device.DeviceCapabilities;

/**
 * 環境の変数コレクター。
 * 受け取るAbstractDataCollectorの分野毎に委譲する
 */
class ContentsCollector implements DataCollector {

    private static final String TAG = "ContentsCollector";
    /**
     * Maps each key to its value type; it is also the source for keys() and getType.
     */
    private Map values = new HashMap<String, ValueType>();
    /**
     * Maps each key to its owning collector, so one collector appears once for every key it
     * declares.
     */
    private Map providers = new HashMap<String, AbstractDataCollector>();
    /**
     * Set during a number or string read and cleared when that read returns normally. It stays set
     * if the collector throws, and reset acts on it.
     */
    private AbstractDataCollector currentProvider;

    /**
     * Providers for restricted products are added on their own,
     * e.g. OtherNewsVariableCollector.
     */
    ContentsCollector(Context context) {

        AbstractDataCollector[] collectors = {
                new AnniversaryVariableCollector(context),
                new BatteryVariableCollector(context),
                new ScheduleCollector(context),
                new DateTimeCollector(context),
                new DayTypeCollector(context),
                new HoroscopeCollector(context),
                new NewsVariableCollector(context),
                new PedometerStepProvider(context),
                new StayTimeProvider(context),
                new WeatherCollector(context),
                new GreetingTypeCollector(),
                new AlarmCollector(context),
                new EventDataProvider(context),
                new GourmetCollector(),
                new SolarTermCollector(),
                new OperationPeriodVariableCollector(context),
                new DiskUsageCollector(context),
                new HabitCollector(context),
                new PlaceCollector(context),
                new NetworkUsageCollector(context),
                new SpotCollector(context),
                new PrefectureCollector(context),
                new CinemaTitleProvider(),
                new GpsSettingCollector(context),
                new VersionVariableCollector(context),
                new MusicInfoCollector(context),
                new StationProvider(context),
                new HeadsetCollector(context),
                new AquosRankingProvider(),
                new OfficeStatusVariableCollector(context),
                new RecommendTvProvider(context),
                new MaxDistanceCollector(context),
                new HomePrefectureCollector(context),
                new DebugCollector(),
                new KanaSpaceCollector(),
                new EmopaRestingTimeCollector(context),
                new MostFarVisitCollector(),
                new SpeechCollector(),
                new PedometerGoalProvider(context),
                new PedometerWeekProvider(context),
                new PrefVisitProvider(context),
                new MostFarVisitMonthCollector(),
                new PhotopaProvider(context),
                new WeatherTopicCollector(context),
                new NotificationVariableCollector(context),
                new HeadlineSpeak(),
                new LocalNewsSpeak(context),
                new SyviVexCollector(context)
        };

        // The bound equals the array length, 48, and must change along with the array. Otherwise
        // entries are skipped or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < 48; i++) {
            // Registration order decides ownership: when two collectors declare the same key, the
            // earlier one keeps it.
            this.registerProvider(collectors[i]);
        }

        // 対応している場合のみOtherNews用Providerを追加する
        if (DeviceCapabilities.isOtherNewsAvailable()) {
            this.registerProvider(new OtherNewsVariableCollector(context));
        }
        // 対応している場合のみKeywordRelationStoreを追加する
        if (DeviceCapabilities.isKeywordRelationAvailable()) {
            this.registerProvider(new KeywordRelationStore());
        }
    }

    void registerProvider(AbstractDataCollector provider) {
        // Boolean keys are registered first. So if one collector declares a key under two types,
        // the Boolean type wins, then Number.
        for (String key : (List<String>) provider.getBooleanVariables()) {
            this.register(provider, key, ValueType.Boolean);
        }
        for (String key : (List<String>) provider.getNumberVariables()) {
            this.register(provider, key, ValueType.Number);
        }
        for (String key : (List<String>) provider.getStringVariables()) {
            this.register(provider, key, ValueType.String);
        }
    }

    private void register(AbstractDataCollector provider, String key, ValueType type) {
        // The first registration wins; a later duplicate is silently ignored and replaces neither
        // the type nor the owner.
        if (!values.containsKey(key)) {
            values.put(key, type);
            providers.put(key, provider);
        }
    }

    @Override
    public Set keys() {
        // Returns the live key view of the map, not a copy.
        return values.keySet();
    }

    @Override
    public boolean getBoolean(String key, String... options)
            throws UnknownVariableException, CollectorException {
        // Unlike the number and string reads, this does not set currentProvider, so reset has no
        // effect after a Boolean read.
        AbstractDataCollector provider = (AbstractDataCollector) providers.get(key);

        if (provider == null) {
            String msg = "Unknown variable:" + key;
            DebugLog.logError(TAG, msg);
            throw new UnknownVariableException(msg);
        }
        return provider.getBoolean(key, options);
    }

    @Override
    public float getNumber(String key, String... options)
            throws UnknownVariableException, CollectorException {
        // access object indexed by key, and delegate to proper method.
        float f;
        AbstractDataCollector provider = (AbstractDataCollector) providers.get(key);
        // Assigned before the null check, so an unknown key leaves currentProvider null.
        currentProvider = provider;
        if (provider == null) {
            String msg = "Unknown variable:" + key;
            DebugLog.logError(TAG, msg);
            throw new UnknownVariableException(msg);
        } else {
            // If this throws, the next line is skipped and currentProvider keeps pointing at this
            // collector until the next read.
            f = provider.getNumber(key, options);
            currentProvider = null;
            return f;
        }
    }

    @Override
    public String getString(String key, String... options)
            throws UnknownVariableException, CollectorException {
        String s;

        AbstractDataCollector provider = (AbstractDataCollector) providers.get(key);
        currentProvider = provider;
        if (provider == null) {
            String msg = "Unknown variable:" + key;
            DebugLog.logError(TAG, msg);
            throw new UnknownVariableException(msg);
        } else {
            s = provider.getString(key, options);
            currentProvider = null;
            return s;
        }
    }

    @Override
    public ValueType getType(String key) throws UnknownVariableException {
        // Answers from the type map alone, without calling the owning collector.
        ValueType type = (ValueType) values.get(key);
        if (type == null) {
            String msg = "Unknown variable:" + key;
            DebugLog.logError(TAG, msg);
            throw new UnknownVariableException(msg);
        }
        return type;
    }

    @Override
    public void reset() {
        // Acts only between a read whose collector threw and the next read. Collectors that are
        // not KeyListeners are left untouched.
        if (currentProvider != null) {
            if (currentProvider instanceof KeyListener) {
                ((KeyListener) currentProvider).onKeyChanged(null);
            }
        }
    }

    @Override
    public void release() {
        refreshProviders();
    }

    /**
     * プロバイダの値の更新
     */
    private void refreshProviders() {
        // Iterates per key, so a collector that owns several keys is reset once for each of them;
        // SyviVexCollector, for example, is reset fourteen times.
        Iterator it = providers.entrySet().iterator();
        while (it.hasNext()) {
            AbstractDataCollector provider = (AbstractDataCollector) ((Map.Entry) it.next()).getValue();
            if (provider != null) {
                provider.reset();
            }
        }
    }
}
