/**
 * Holds a word's title and its display text, both empty by default.
 */
public final class Meaning {
	public Meaning(String title, String text) {
		this.title = title;
		this.text = text;
	}
	public Meaning() {	}
	public String title = "";
	public String text = "";
}
