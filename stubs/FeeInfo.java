// Stand-in for the SMS billing service's fee entry, which no registry serves: one SMS to send,
// its number, its text, its fee in fen and what it is for.
public final class FeeInfo {

    private final String number;
    private final String contents;
    private final int fee;
    private final String description;

    public FeeInfo(String number, String contents, int fee, String description) {
        this.number = number;
        this.contents = contents;
        this.fee = fee;
        this.description = description;
    }

    public String getNumber() {
        return number;
    }

    public String getContents() {
        return contents;
    }

    public int getFee() {
        return fee;
    }

    public String getDescription() {
        return description;
    }
}
