/*
 * Runs one setup-mode session against the DoorLockDevice stub and steps through each management
 * action of ServiceManager in turn. Each step checks the parsed reply, and some also check the
 * local broadcasts they cause. Every action goes through act(), which notes the current result,
 * fires the action and waits for a new result of the expected type, so actions run strictly one
 * after another. The session then checks that the keep-alive holds the link and that an unanswered
 * command ends in a general error.
 */
package kr.co.fenvalix.doorlock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.SparseBooleanArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kr.co.fenvalix.doorlock.DoorLockAction;
import kr.co.fenvalix.doorlock.entity.ActionResult;
import kr.co.fenvalix.doorlock.entity.DoorLockSetup;

import org.junit.Test;

import stubs.DoorLockDevice;

public class ManageTest extends ServiceTestBase {
    /**
     * An int, to compare directly with getResult().
     */
    private static final int S = 'S';
    private ServiceManager manager;

    /** Runs one action and waits for its reply. */
    private ActionResult act(Runnable action, int type) throws InterruptedException {
        ActionResult before = manager.getActionResult();
        action.run();
        // The identity check catches a fresh reply object, and the type check keeps an earlier
        // reply of another type from ending the wait.
        await(() -> manager.getActionResult() != before && manager.getActionResult().getType() == type);
        return manager.getActionResult();
    }

    @Test
    public void setupSessionRunsEveryManagementAction() throws Exception {
        DoorLockDevice lock = lock("C0:FF:EE:00:00:5E", "0000005E", true, null);
        // In setup mode the first result is a setup reply, and no control result reaches the
        // callback.
        ServiceProperty.get().setSetupMode(true);
        ServiceProperty.get().setRssi(-80);
        ServiceProperty.get().setCardExtra("EXTRA");

        ServiceManager.initialize(app);
        manager = host.start();
        await(() -> manager.getActionResult() != null && manager.getActionResult().isSetup());
        assertEquals("C0:FF:EE:00:00:5E", manager.getAddress());
        assertTrue(callback.results.isEmpty());

        // code book
        ActionResult insert = act(() -> manager.actionUserInsert("alice"), ActionResult.CODE_BOOK_INSERT);
        assertEquals(S, insert.getResult());
        assertEquals("00001001", insert.getCodeSerial());
        assertNotNull(insert.getCode());
        assertEquals(Collections.singletonList("00001001"), act(manager::actionManage, ActionResult.CODE_BOOK_READ).getCodeBookSerial());
        assertEquals("00001001", act(() -> manager.actionUserDelete("00001001"), ActionResult.CODE_BOOK_DELETE).getCodeSerial());
        assertTrue(act(manager::actionManage, ActionResult.CODE_BOOK_READ).getCodeBookSerial().isEmpty());

        // cards
        assertEquals(S, act(manager::actionCardUpdate, ActionResult.CARD_UPDATE).getResult());
        // After an update the card reads with a "01_" type prefix, and after a delete it reads as
        // null.
        assertTrue(act(manager::actionCardRead, ActionResult.CARD_DOOR_TYPE).getCard().startsWith("01_"));
        assertEquals(S, act(manager::actionCardDelete, ActionResult.CARD_DELETE).getResult());
        assertNull(act(manager::actionCardRead, ActionResult.CARD_DOOR_TYPE).getCard());

        // log list: status, progress and records
        ActionResult logs = act(manager::actionLog, ActionResult.LOG_READ);
        // The first ACTION_LOG broadcast carries the number of records in EXTRA_STATUS.
        Intent status = local(DoorLockAction.ACTION_LOG).get(0);
        assertEquals(logs.getDoorLockLogs().size(), status.getIntExtra(DoorLockAction.EXTRA_STATUS, -1));
        assertEquals(2, logs.getDoorLockLogs().size());
        assertEquals(70, logs.getDoorLockLogs().get(0).getType());
        List<Intent> progress = local(DoorLockAction.ACTION_PROGRESS);
        Intent last = progress.get(progress.size() - 1);
        // The last progress broadcast reports 96 of 96, and more than one progress broadcast came
        // before it.
        assertEquals(96, last.getIntExtra(DoorLockAction.EXTRA_TOTAL, 0));
        assertEquals(96, last.getIntExtra(DoorLockAction.EXTRA_PROGRESS, 0));
        assertTrue(progress.size() > 1);

        // setup
        DoorLockSetup setup = new DoorLockSetup();
        setup.setAutoLockTime(7);
        setup.setSound(true);
        assertEquals(S, act(() -> manager.actionSetupDoorLock(setup), ActionResult.SETUP_WRITE).getResult());
        DoorLockSetup read = act(manager::actionSetupRead, ActionResult.SETUP_READ).getDoorLockSetup();
        assertEquals(7, read.getAutoLockTime());
        assertTrue(read.isSound());
        // The Ex time has its own write action, and a later read shows it.
        setup.setAutoLockTimeEx(9);
        act(() -> manager.actionSetupDoorLockEx(setup), ActionResult.SETUP_WRITE);
        assertEquals(9, act(manager::actionSetupRead, ActionResult.SETUP_READ).getDoorLockSetup().getAutoLockTimeEx());

        // user codes, guest key, counter, program code
        assertEquals(S, act(() -> manager.actionUserCode(true, "1234"), ActionResult.USER_CODE_INSERT).getResult());
        assertEquals(Collections.singletonList("1234"), act(manager::actionUserCodeList, ActionResult.USER_CODE_READ).getCodeBookSerial());
        assertEquals(S, act(() -> manager.actionUserCode(false, "1234"), ActionResult.USER_CODE_DELETE).getResult());
        // A guest key that does not match is refused with 'F'.
        assertEquals('F', act(() -> manager.actionGuestKey("NOT-THE-KEY"), ActionResult.GUEST_KEY).getResult());
        assertEquals(S, act(manager::actionCounter, ActionResult.COUNTER_SYNC).getResult());
        assertEquals(S, act(() -> manager.actionProgramCode("999999"), ActionResult.PROGRAM_CODE).getResult());

        // period, setup cards, tx, door lock log, mobile card
        act(() -> manager.actionPeriodWrite(3, 1234), ActionResult.PERIOD_OTP_WRITE);
        ActionResult period = act(manager::actionPeriodRead, ActionResult.PERIOD_OTP_READ);
        assertEquals(3, period.getPeriodLength());
        assertEquals(1234, period.getPeriodStartTime());
        // Both keys come back on read, including 10, which was written as false.
        SparseBooleanArray cards = new SparseBooleanArray();
        cards.put(1, true);
        cards.put(10, false);
        act(() -> manager.actionSetupCardWrite(16, cards), ActionResult.SETUP_SUPPORT_CARD_WRITE);
        ActionResult cardRead = act(manager::actionSetupCardRead, ActionResult.SETUP_SUPPORT_CARD_READ);
        assertEquals(16, cardRead.getDoorLockCardLength());
        assertEquals(Arrays.asList(1, 10), Arrays.asList(cardRead.getDoorLockCard().keyAt(0), cardRead.getDoorLockCard().keyAt(1)));
        act(() -> manager.actionSetupTxWrite(8, 20), ActionResult.SETUP_SUPPORT_TX_WRITE);
        ActionResult tx = act(manager::actionSetupTxRead, ActionResult.SETUP_SUPPORT_TX_READ);
        assertEquals(8, tx.getTxAdvertise());
        assertEquals(20, tx.getTxConnected());
        assertEquals(S, act(() -> manager.actionDoorLockLog(true), ActionResult.DOOR_LOCK_LOG).getResult());
        assertEquals(S, act(manager::actionMobileCard, ActionResult.MOBILE_CARD).getResult());
        // 27 actions ran above, and the wait is for one broadcast more than that.
        await(() -> local(DoorLockAction.ACTION_RESULT).size() == 28);

        // the keep-alive holds the link
        advance(3);
        assertEquals("C0:FF:EE:00:00:5E", manager.getAddress());

        // a reply that does not come ends the command with a general error
        lock.setAnswering(false);
        ActionResult timeout = act(() -> {
            manager.actionCounter();
            advance(2);
        }, ActionResult.GENERAL_ERROR);
        assertEquals('F', timeout.getResult());
    }
}
