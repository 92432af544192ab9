/*
 * Drives an SMS payment flow. A fee list arrives through onFeeInfo and is copied into the parallel
 * arrays numbers, contents, fees and feeDescs. updateText builds the on-screen disclosure lines
 * for the entry at sendIndex, and sendSms sends that same entry over a MessageConnection. One
 * instance is shared through getInstance, and sendState is a static flag read outside this class.
 * sendOrder passes a request string and this object to RequestSender.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsOrder {
	
	String[][] channelCodes = {{"02"}, {"03"}, {"04"}, {"05"}, {"06"}, {"01"}};
	
	
	private RPGMIDlet midlet;
	private GameContext gameHolder;
	private String address;
	private String payloadText;
	/**
	 * Set only by a successful sendSms; onFeeInfo then drops a zero-fee first entry.
	 */
	private boolean smsSent;
	private static SmsOrder instance;
	
	public static byte STATE_IDLE = 0;
	public static byte STATE_SENDING = 1;
	private static byte STATE_PAYING = 2;
	public static byte sendState;
	
	public String[] numbers;
	private String[] contents;
	private String[] feeDescs;
	public int sendIndex;
	public int[] fees;
	private String[] displayLines;
	
	private SmsOrder(RPGMIDlet midlet, GameContext gameHolder) {
		this.midlet = midlet;
		SmsOrder.instance = this;
		this.gameHolder = gameHolder;
	}
	
	/**
	 * The arguments are used only on the first call; later calls return the existing instance
	 * whatever they pass.
	 */
	public static SmsOrder getInstance(RPGMIDlet midlet, GameContext gameHolder) {
		if(instance == null) {
			instance = new SmsOrder(midlet, gameHolder);
		}
		return instance;
	}
	
	/**
	 * Needs onFeeInfo to have filled numbers and contents, and uses the entry at sendIndex without
	 * advancing it. Any exception returns false, closing the connection first if it was opened.
	 */
	public boolean sendSms() {
		MessageConnection conn = null;
		//--------------------- sending information packet 
		address = numbers[sendIndex];
		payloadText = contents[sendIndex];
		try {
			String number = "sms://+841" + address;
			System.out.println("上行号码：" + number);
			System.out.println("上行内容：" + payloadText);
			conn = (MessageConnection) Connector.open(number);
			TextMessage textMessage = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setAddress(number);
			textMessage.setPayloadText(payloadText);
			conn.send(textMessage);
			conn.close();
			conn = null;
			this.smsSent = true;
			return true;
		} catch (Exception e) {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ee) {
				}
				conn = null;
			}
			return false;
		}
	}
	
	public void sendOrder(final String channelCode, int top) {
		// The request text is "40", the palnum app property, channelCode, then a fixed suffix, sent with
		// top and this object.
		RequestSender.send("40" + midlet.getAppProperty("palnum") + channelCode + "bwtx", top, this);
	}
	
	/**
	 * Rebuilds the disclosure text for sendIndex and copies it into gameHolder.data.textLines as
	 * StringBuffers. A zero fee gives 12 lines, a paid one 13. Table totals are divided by 10 and
	 * per-message fees by 100, so a fee of 200 shows 2 元/条 and a table total of 80 shows 8 元.
	 */
	public void updateText() {
		String[] feeTexts = {"购买80000金", "购买30000金", "扩充背包容量", "nLên cấp", "死亡复活", "正版验证"};
		displayLines = null;
		System.out.println("updateText()," + "sendIndex=" + sendIndex);
		
		// The remaining count is numbers.length - sendIndex; with 3 numbers and sendIndex 1 it
		// shows 还需2条.
		if (fees[sendIndex] == 0) {
			displayLines = new String[] {
					"您选择使用由示例科技",//1
					"提供的免费业务",
					"为了让您获得更好的",
					"服务，该条信息免费",
					"不含通信费",//5
					"客服电话：",
					"4001234567",
					feeTexts[gameHolder.data.feeIndex],
					new StringBuffer().append("需发送").append(numbers.length).append("条短信").toString(),
					new StringBuffer().append("共").append(gameHolder.data.feeTable[gameHolder.data.feeIndex][1] / 10).append("元，已发送").append(sendIndex).append("条").toString(),//10
					new StringBuffer().append("还需").append(numbers.length - sendIndex).append("条").toString(),
					new StringBuffer().append("已交付金额").append(gameHolder.paidTotals[gameHolder.data.feeTable[gameHolder.data.feeIndex][2]] / 10).append("/").append(gameHolder.data.feeTable[gameHolder.data.feeIndex][1] / 10).append("元").toString()
			};
		} else {
			displayLines = new String[] {
					"您选择使用由示例科技",//1
					new StringBuffer().append("提供的").append(feeDescs[sendIndex]).append("业务").toString(),
					new StringBuffer().append("信息费").append(fees[sendIndex] / 100).append("元/条").toString(),
					"不含通信费",
					"继续点播获取短信攻略",//5
					"返回不扣费.",
					"客服电话：",
					"4001234567",
					feeTexts[gameHolder.data.feeIndex],
					new StringBuffer().append("需发送").append(numbers.length).append("条短信").toString(),
					new StringBuffer().append("共").append(gameHolder.data.feeTable[gameHolder.data.feeIndex][1] / 10).append("元，已发送").append(sendIndex).append("条").toString(),
					new StringBuffer().append("还需").append(numbers.length - sendIndex).append("条").toString(),
					new StringBuffer().append("已交付金额").append(gameHolder.paidTotals[gameHolder.data.feeTable[gameHolder.data.feeIndex][2]] / 10).append("/").append(gameHolder.data.feeTable[gameHolder.data.feeIndex][1] / 10).append("元").toString()
			};
		}
		gameHolder.data.textLines = null;
		gameHolder.data.textLines = new StringBuffer[displayLines.length];
		for (int i = 0; i < displayLines.length; i++) {
			gameHolder.data.textLines[i] = new StringBuffer(displayLines[i]);
		}
		System.out.println("***********updateText************");
		for (int i = 0; i < displayLines.length; i++) {
			System.out.println(displayLines[i]);
		}
		System.out.println("*********************************");
	}
	
	/**
	 * Sets sendState to paying and resets sendIndex. An empty list sets data.state to 3 and
	 * returns to idle, leaving the arrays unchanged.
	 */
	public void onFeeInfo(FeeInfo[] feeInfo) {
		System.out.println("回调doFee（）,feeInfo.length = " + feeInfo.length);
		for (int i = 0, j = feeInfo.length; i < j; i++) {
			System.out.println("feeInfo[ " + i + "]:" + feeInfo[i].getNumber());
			System.out.println("feeInfo[ " + i + "]:" + feeInfo[i].getContents());
			System.out.println("feeInfo[ " + i + "]:" + feeInfo[i].getFee());
			System.out.println("feeInfo[ " + i + "]:" + feeInfo[i].getDescription());
		}
		SmsOrder.sendState = STATE_PAYING;
		this.sendIndex = 0;
		boolean succ = true;
		if (feeInfo == null || feeInfo.length <= 0) {
			this.gameHolder.data.state = 3;
			succ = false;
			SmsOrder.sendState = STATE_IDLE;
		}
		if (!succ) {
			return;
		}
		// The arrays are rebuilt so their length matches the entries kept.
		numbers = null;
		contents = null;
		fees = null;
		feeDescs = null;
		// after a successful SMS, a free first entry is skipped
		if (smsSent && feeInfo[0].getFee() == 0) {
			// With 3 entries and a free first one, entries 1 and 2 become indices 0 and 1.
			numbers = new String[feeInfo.length - 1];
			contents = new String[feeInfo.length - 1];
			fees = new int[feeInfo.length - 1];
			feeDescs = new String[feeInfo.length - 1];
			for (int i = 0; i < feeInfo.length - 1; i++) {
				numbers[i] = feeInfo[i + 1].getNumber();
				contents[i] = feeInfo[i + 1].getContents();
				fees[i] = feeInfo[i + 1].getFee();
				feeDescs[i] = feeInfo[i + 1].getDescription();
			}
		} else {
			numbers = new String[feeInfo.length];
			contents = new String[feeInfo.length];
			fees = new int[feeInfo.length];
			feeDescs = new String[feeInfo.length];
			for (int i = 0; i < feeInfo.length; i++) {
				numbers[i] = feeInfo[i].getNumber();
				contents[i] = feeInfo[i].getContents();
				fees[i] = feeInfo[i].getFee();
				feeDescs[i] = feeInfo[i].getDescription();
			}
		}

		// Refreshes the text for index 0, so the first entry's disclosure is ready before any
		// send.
		this.updateText();
	}
}
