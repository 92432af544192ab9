/**
 * Plain byte fields with preset defaults; only the sized constructor allocates buffer, otherwise
 * it stays null.
 */
public final class ByteSettings {

	byte kind;

	byte flags;
	byte level;
	byte phase;
	byte limit = 4;

	byte[] buffer;
	byte mark = 0;

	byte reserved = 0;

	public ByteSettings() {}

	public ByteSettings(int size) {
		buffer = new byte[size];
	}

}
