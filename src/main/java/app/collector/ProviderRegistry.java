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

        contentsCollector.registerProvider(new GrepCollector());

        contentsCollector.registerProvider(new CareListProvider2());

        contentsCollector.registerProvider(new PlaceDateCollector());

        contentsCollector.registerProvider(new CallTriggerProvider());

        contentsCollector.registerProvider(new TalkTimeCollector());

        contentsCollector.registerProvider(new AlarmVariableCollector(context));

        contentsCollector.registerProvider(new ValvaVioCollector(context));

        contentsCollector.registerProvider(new WeatherRequestCollector(context));

        contentsCollector.registerProvider(new ScheduleOfficeInSpeak());

        contentsCollector.registerProvider(new AdvertisementCollector(context));

        contentsCollector.registerProvider(new NewsChapterProvider(context));

        contentsCollector.registerProvider(new WordHeadlineSpeak(context));

        contentsCollector.registerProvider(new ApplianceProvider());

        contentsCollector.registerProvider(new CharacterSpeechSpeak(context));

        contentsCollector.registerProvider(new NoBackupSpeak(context));

        // Registration follows the order of these calls.
        contentsCollector.registerProvider(new MoonPhaseSpeak(context));
        contentsCollector.registerProvider(new LostPermissionSpeak());
    }
}
