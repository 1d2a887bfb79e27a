package pku.as.metadata.marshal;

/**
 * A text element of a deployment descriptor.
 */
public class Text {

	private String content;

	public Text(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
