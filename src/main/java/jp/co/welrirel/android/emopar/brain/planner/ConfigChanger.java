/*
 * Recomputes a percentage from the current time with EmoPercentCalculator and stores it in
 * AppPreferences under "KeyEmopercent" each time a "Config" bundle is dispatched. onResume creates
 * the calculator before registering for "Config", and onReset unregisters, so bundles handled
 * between the two find a calculator.
 */
package jp.co.welrirel.android.emopar.brain.planner;

import app.model.AbstractSpeechAgent;

import app.environment.listener.NamedBundleListener;

import emo.percent.EmoPercentCalculator;

import settings.AppPreferences;

import android.os.Bundle;
import android.os.Handler;

/**
 * 設定変更イベント時にエモパーセントの値を更新するエージェント。
 *
 * <p>以下のキーは本 Agent で処理する。</p>
 * <ul>
 *   <li>Config</li>
 * </ul>
 */
public class ConfigChanger extends AbstractSpeechAgent implements NamedBundleListener {

    private EmoPercentCalculator calculator;

    @Override
    public String getAgentName() {
        return "ConfigChanger";
    }

    @Override
    public void onResume() {
        super.onResume();
        calculator = new EmoPercentCalculator(getAppContext());
        // The no-argument Handler is bound to the looper of the thread that calls onResume.
        getDispatcher().registerTypeListener("Config", this, new Handler());
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    @Override
    public void onNamedBundle(String key, Bundle bundle) {
        if ("Config".equals(key)) {
            AppPreferences ps = AppPreferences.getInstance();
            int emoPercent = calculator.getPercent(System.currentTimeMillis());
            ps.putInt("KeyEmopercent", emoPercent);
        }
    }

}
