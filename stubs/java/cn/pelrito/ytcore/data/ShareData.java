// Stand-in for the share SDK's share content: what Android's share sheet can carry is kept.
package cn.pelrito.ytcore.data;

public class ShareData {

	String description;
	String title;
	String text;
	String targetUrl;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	/** The share sheet sends text only: the kind of share, image, date and target id are not used. */
	public void setAppShare(boolean appShare) {
	}

	public void setShareType(int shareType) {
	}

	public void setImage(int imageType, String image) {
	}

	public void setPublishTime(String publishTime) {
	}

	public void setTargetId(String targetId) {
	}
}
