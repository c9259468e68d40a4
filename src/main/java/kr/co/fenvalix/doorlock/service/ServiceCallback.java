package kr.co.fenvalix.doorlock.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;

import kr.co.fenvalix.doorlock.entity.ControlResult;

/**
 * Client App에 Callback 전달하기 위한 Interface 정의
 */
public interface ServiceCallback {
    /**
     * This is the only callback here without a description. An implementation that handles
     * onResult must call pendingResult.finish(), because the broadcast stays open until then.
     */
    Notification getNotification(Context context);

    /**
     * ImGATE Service가 시작 되면 호출 됨.
     * @param context
     */
    void onStart(Context context);

    /**
     * ImGATE Service 가 종료되면 호출 됨.
     */
    void onStop();

    /**
     * ImGATE Service BLE 상태가 변경되면 호출 됨.
     * @param context
     * @param state
     */
    void onState(Context context, int state);

    /**
     * ImGATE Service BLE 자동 도어 닫힘 결과 전달
     * @param context
     * @param macAddress
     * @param error code
     */
    void onAutoCloseResult(Context context, String macAddress, int error);

    /**
     * ImGATE Service BLE 작업 결과가 도작하면 호출 됨.
     * @param context
     * @param result
     * @param pendingResult
     * @return 작업 결과를 처리 했을 경우 반드시 pendingResult.finish() 를 호출해 줘야 한다.
     */
    boolean onResult(Context context, ControlResult result, BroadcastReceiver.PendingResult pendingResult);

    /**
     * 블투상태(On, Off)가 변경되면 호출 됨.
     * @param context
     * @param activated
     */
    void onBluetoothStateChanged(Context context, boolean activated);

    /**
     * 실시간 상태가 전달되면 호출 됨.
     * @param context
     * @param from
     */
    void onRealTimeStatus(Context context, ControlResult from);
}
