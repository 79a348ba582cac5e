package com.obnorix.custom;

import java.io.Serializable;

/**
 * Serializable holder for one product file's metadata. Every field except the preview bytes and
 * download time is kept as a String.
 */
public class CategoryFileObject implements Serializable {

	/**
	 * Fixed so that instances serialized earlier still deserialize after fields change. Changing
	 * this value makes those stored instances unreadable.
	 */
	private static final long serialVersionUID = -4882938349732241836L;
	private String product_name;
	private String owner;
	private String image;
	private String sell_type;
	private String sell_from;
	private String sell_to;
	private String duration;
	private String product_identifier;
	private String product_type;
	private String fileName;
	private byte[] previewByte;
	/**
	 * Stays 0 until setDownloadedTime is called.
	 */
	private long mDownloadedTime = 0;

	public void setDownloadedTime(long timeMilis){
		mDownloadedTime = timeMilis;
	}

	public long getDownloadedTime(){
		return mDownloadedTime;
	}

	/**
	 * @return the product_name
	 */
	public String getProductName() {
		return product_name;
	}

	/**
	 * @param product_name
	 *            the product_name to set
	 */
	public void setProductName(String product_name) {
		this.product_name = product_name;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @param owner
	 *            the owner to set
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * @return the image
	 */
	public String getImage() {
		return image;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * @return the sell_type
	 */
	public String getSellType() {
		return sell_type;
	}

	/**
	 * @param sell_type
	 *            the sell_type to set
	 */
	public void setSellType(String sell_type) {
		this.sell_type = sell_type;
	}

	/**
	 * @return the sell_from
	 */
	public String getSellFrom() {
		return sell_from;
	}

	/**
	 * @param sell_from
	 *            the sell_from to set
	 */
	public void setSellFrom(String sell_from) {
		this.sell_from = sell_from;
	}

	/**
	 * @return the sell_to
	 */
	public String getSellTo() {
		return sell_to;
	}

	/**
	 * @param sell_to
	 *            the sell_to to set
	 */
	public void setSellTo(String sell_to) {
		this.sell_to = sell_to;
	}

	/**
	 * @return the duration
	 */
	public String getDuration() {
		return duration;
	}

	/**
	 * @param duration
	 *            the duration to set
	 */
	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * @return the product_identifier
	 */
	public String getProductIdentifier() {
		return product_identifier;
	}

	/**
	 * @param product_identifier
	 *            the product_identifier to set
	 */
	public void setProductIdentifier(String product_identifier) {
		this.product_identifier = product_identifier;
	}

	/**
	 * @return the product_type
	 */
	public String getProductType() {
		return product_type;
	}

	/**
	 * @param product_type
	 *            the product_type to set
	 */
	public void setProductType(String product_type) {
		this.product_type = product_type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getPreviewByte() {
		return previewByte;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show through
	 * getPreviewByte.
	 */
	public void setPreviewByte(byte[] previewByte) {
		this.previewByte = previewByte;
	}

	@Override
	public String toString() {
		// Each field is followed by a newline, including the last one. Null fields print as
		// "null". previewByte and the download time are left out.
		StringBuffer sb = new StringBuffer();
		sb.append(product_name);
		sb.append("\n");
		sb.append(owner);
		sb.append("\n");
		sb.append(image);
		sb.append("\n");
		sb.append(sell_type);
		sb.append("\n");
		sb.append(sell_from);
		sb.append("\n");
		sb.append(sell_to);
		sb.append("\n");
		sb.append(duration);
		sb.append("\n");
		sb.append(product_identifier);
		sb.append("\n");
		sb.append(product_type);
		sb.append("\n");
		sb.append(fileName);
		sb.append("\n");
		return sb.toString();
	}

}
