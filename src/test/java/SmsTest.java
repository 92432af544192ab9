/*
 * Buys shop items in one game that all tests share, started once in @BeforeClass, so money and
 * levels carry over from test to test. Sending is checked through a dynamic proxy registered with
 * MicroEmulator as the "sms" connection, so SmsOrder's messages are caught instead of sent. Where
 * a test registers the proxy it unregisters it before it ends, so a test without one sees no SMS
 * connection. Fee lists are fed to SmsOrder.onFeeInfo directly to try multi-part, free and empty
 * answers, and each test leaves the game back in play.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** The shop: purchases by SMS through SmsOrder and the billing stand-in, in one game. */
public class SmsTest {

    private static Phone phone;
    private static GameContext view;

    @BeforeClass
    public static void play() throws Exception {
        phone = Phone.start().toMenu().newGame();
        view = phone.screen.view;
    }

    /** Opens the shop in the in-game menu and chooses item; returns the screen's text. */
    private static String buy(int item) throws Exception {
        // In the in-game menu, one row down is the shop.
        phone.press(Phone.SOFT_LEFT).press(Phone.DOWN).press(Phone.KEY_5);
        for (int i = 0; i < item; i++) {
            phone.press(Phone.DOWN);
        }
        return phone.press(Phone.KEY_5).text();
    }

    /** This test's own SMS connection, which accepts every message and keeps its address and text. */
    private static Object acceptSms(final List<String> sent) {
        final String[] message = new String[2];
        // The proxy is the connection and the message at once: open and newMessage return the
        // proxy itself, setAddress and setPayloadText fill message, and send adds one "address
        // text" line to sent.
        Object sms = Proxy.newProxyInstance(SmsTest.class.getClassLoader(),
                new Class[] {ConnectorDelegate.class, MessageConnection.class, TextMessage.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("setAddress")) {
                            message[0] = (String) args[0];
                        } else if (name.equals("setPayloadText")) {
                            message[1] = (String) args[0];
                        } else if (name.equals("send")) {
                            sent.add(message[0] + " " + message[1]);
                        }
                        return name.equals("open") || name.equals("newMessage") ? proxy : null;
                    }
                });
        // Stays registered until the caller calls unregistedGCF with the same object.
        ImplFactory.registerGCF("sms", sms);
        return sms;
    }

    @Test
    public void theShopShowsTheFeeTextAndNoSendsNothing() throws Exception {
        phone.press(Phone.SOFT_LEFT).press(Phone.DOWN).press(Phone.KEY_5);
        String shop = phone.text();
        assertTrue(shop.contains("80000 vàng") && shop.contains("30000 vàng") && shop.contains("Lên cấp"));
        List<String> sent = new ArrayList<String>();
        Object sms = acceptSms(sent);
        String text = phone.press(Phone.KEY_5).text();
        // Choosing item 0 shows the fee question: the price, messages sent so far, and yes or no.
        assertTrue(text.contains("购买80000金") && text.contains("共4元，已发送0条") && text.contains("Có") && text.contains("Không"));
        // The right soft key says no; no text lines stay and nothing is sent.
        phone.press(Phone.SOFT_RIGHT);
        ImplFactory.unregistedGCF("sms", sms);
        assertNull(view.data.textLines);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void onThisPhoneThePurchaseIsRefused() throws Exception {
        int money = view.money;
        // No SMS connection is registered here, so sending fails: data.state becomes 3 with the
        // failure text and the money stays the same.
        buy(1);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(3, view.data.state);
        assertTrue(phone.text().contains("Mua không thành công!"));
        assertEquals(money, view.money);
        // KEY_5 closes the message and returns data.state to 0.
        phone.press(Phone.KEY_5);
        assertEquals(0, view.data.state);
    }

    @Test
    public void sentMessagesPayAndTheLastOneGivesThePurchase() throws Exception {
        List<String> sent = new ArrayList<String>();
        Object sms = acceptSms(sent);
        int level = view.partyStats[0][0];
        buy(2);
        phone.press(Phone.SOFT_LEFT);
        // One message to the number of the fee entry, 8000 after the "+841" prefix, carries the
        // request text.
        assertEquals("[sms://+8418000 40000105bwtx]", sent.toString());
        assertEquals(level + 1, view.partyStats[0][0]);
        // Only after it is sent do both partyStats[0][0] and partyStats[2][0] go up one level.
        assertEquals(level + 1, view.partyStats[2][0]);
        assertTrue(phone.text().contains((level + 1) + "Lv") && phone.text().contains("Mua thành công"));

        // A fee in two messages: each pays its part and the text moves on.
        int money = view.money;
        buy(0);
        // Replaces the single entry for item 0 with two entries of 200 fen each, so the purchase
        // now takes two messages.
        SmsOrder.getInstance(null, null).onFeeInfo(new FeeInfo[] {new FeeInfo("8000", "a", 200, "SMS"), new FeeInfo("8001", "b", 200, "SMS")});
        assertTrue(phone.text().contains("需发送2条短信"));
        phone.press(Phone.SOFT_LEFT);
        // After the first message, paidTotals[0] holds 20 and the text shows 2 of 4 yuan paid, but
        // the money is unchanged until the last part.
        assertEquals(20, view.paidTotals[0]);
        assertTrue(phone.text().contains("共4元，已发送1条") && phone.text().contains("已交付金额2/4元"));
        assertEquals(money, view.money);
        phone.press(Phone.SOFT_LEFT);
        // The third message overall, after the level-up and the first part, uses the second
        // entry's number and text.
        assertEquals("sms://+8418001 b", sent.get(2));
        assertEquals(money + 80000, view.money);
        // The last part adds the 80000 and clears the running total.
        assertEquals(0, view.paidTotals[0]);
        ImplFactory.unregistedGCF("sms", sms);

        phone.press(Phone.SOFT_LEFT).press(Phone.KEY_5).saved();
        assertEquals(level + 1, Phone.record(12)[0]);
        // Record 13 keeps the money as three little-endian bytes after the slot byte.
        assertEquals(money + 80000, (Phone.record(13)[3] & 0xff) << 16 | (Phone.record(13)[2] & 0xff) << 8 | (Phone.record(13)[1] & 0xff));
    }

    @Test
    public void anEmptyFeeListFailsAndAFreeFirstEntryAfterASentSmsIsSkipped() throws Exception {
        Object sms = acceptSms(new ArrayList<String>());
        buy(1);
        phone.press(Phone.SOFT_LEFT);
        ImplFactory.unregistedGCF("sms", sms);
        SmsOrder order = SmsOrder.getInstance(null, null);
        // A message was already sent above, so the free first entry is dropped and only the 300
        // fen entry stays, shown as 3 yuan per message.
        order.onFeeInfo(new FeeInfo[] {new FeeInfo("8000", "free", 0, "SMS"), new FeeInfo("8001", "paid", 300, "SMS")});
        assertEquals(1, order.numbers.length);
        assertEquals(300, order.fees[0]);
        assertTrue(phone.text().contains("信息费3元/条"));
        // An empty fee list ends the purchase as a failure, with data.state 3.
        order.onFeeInfo(new FeeInfo[0]);
        assertEquals(3, view.data.state);
        assertTrue(phone.text().contains("Mua không thành công!"));
        // KEY_5 closes the failure message and the right soft key leaves the shop with no text
        // lines left.
        phone.press(Phone.KEY_5).press(Phone.SOFT_RIGHT);
        assertNull(view.data.textLines);
    }
}
