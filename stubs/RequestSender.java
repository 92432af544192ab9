// Stand-in for the SMS billing service's client, which no registry serves. It answers at once with
// one entry built from the request: the request text to send, and top as its fee. It never reports
// a payment: only a sent SMS pays.
public final class RequestSender {

    public static void send(String content, int top, SmsOrder order) {
        order.onFeeInfo(new FeeInfo[] {new FeeInfo("8000", content, top, "SMS")});
    }
}
