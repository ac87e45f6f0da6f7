import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * High-score table kept in a record store; rank 1 is the best.
 */
public final class ScoreTable {
	private String storeName;
	private String[] names;
	private int[] scores;
	private int count;

	public ScoreTable(String storeName, int capacity) {
		this.storeName = storeName;
		names = new String[capacity];
		scores = new int[capacity];
		byte[] data = GraphicsHelper.readRecord(storeName);
		if (data == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			int saved = in.readInt();
			while (count < saved && count < capacity) {
				names[count] = in.readUTF();
				scores[count++] = in.readInt();
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	public int getEntryCount() {
		return count;
	}

	public String getName(int rank) {
		return names[rank - 1];
	}

	public int getScore(int rank) {
		return scores[rank - 1];
	}

	// The rank the score would take, below equal scores; 0 when it misses the table
	public int rankFor(int score) {
		int rank = 0;
		while (rank < count && scores[rank] >= score) {
			rank++;
		}
		return rank < scores.length ? rank + 1 : 0;
	}

	// Puts the entry in at its rank; the rows below move down, a full table drops its last
	public void setName(String name, int score) {
		int rank = rankFor(score);
		if (rank == 0) {
			return;
		}
		if (count < scores.length) {
			count++;
		}
		for (int i = count - 1; i >= rank; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		names[rank - 1] = name;
		scores[rank - 1] = score;
	}

	public void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
			GraphicsHelper.writeRecord(storeName, bytes.toByteArray());
			out.close();
		} catch (Exception ex) {
		}
	}
}
