package app.collector;

import android.content.Context;

/**
 * <p>コンテキスト変数プロバイダの登録を行う。</p>
 */
public abstract class ProviderRegistry {

    /**
     * プロバイダをコンテキスト管理クラスに登録する。
     *
     * @param context アプリケーションコンテキスト
     */
    public static void registerAll(Context context) {

        // The cast throws ClassCastException if the holder returns any other collector type.
        ContentsCollector contentsCollector = (ContentsCollector) CollectorHolder.getInstance(context);

        // メモ
        contentsCollector.registerProvider(new MemoDataProvider(context));

        // Providers built with the context read Android resources or storage. The rest are built
        // without it.
        contentsCollector.registerProvider(new DeviceInfoCollector(context));

        contentsCollector.registerProvider(new SpotDistanceProvider(context));

        contentsCollector.registerProvider(new UserProfileCollector(context));

        contentsCollector.registerProvider(new ValvoRioCollector(context));

        contentsCollector.registerProvider(new ShakeCountCollector(context));

        contentsCollector.registerProvider(new UserInputProvider());

        contentsCollector.registerProvider(new SyvoLinCollector(context));

        contentsCollector.registerProvider(new HealthCollector(context));

        contentsCollector.registerProvider(new ValdeNiaCollector(context));

        contentsCollector.registerProvider(new InterviewCollector(context));

        contentsCollector.registerProvider(new DeletedUserVariableCollector());

        contentsCollector.registerProvider(new GrepProvider());

        contentsCollector.registerProvider(new CareListProvider2());

        contentsCollector.registerProvider(new PlaceDateProvider());

        contentsCollector.registerProvider(new CallTriggerProvider());

        contentsCollector.registerProvider(new TalkTimeProvider());

        contentsCollector.registerProvider(new AlarmVariableProvider(context));

        contentsCollector.registerProvider(new ValvaVioProvider(context));

        contentsCollector.registerProvider(new WeatherProvider(context));

        contentsCollector.registerProvider(new ScheduleOfficeInSpeak());

        contentsCollector.registerProvider(new AdvertisementCollector(context));

        contentsCollector.registerProvider(new NewsProvider(context));

        contentsCollector.registerProvider(new WordTaleProvider(context));

        contentsCollector.registerProvider(new ApplianceProvider());

        contentsCollector.registerProvider(new CharacterVariableProvider(context));

        contentsCollector.registerProvider(new NoBackupSpeakProvider(context));

        // Registration follows the order of these calls.
        contentsCollector.registerProvider(new MoonPhaseSpeakProvider(context));
        contentsCollector.registerProvider(new LostPermissionSpeakProvider());
    }
}
