package au.com.cydaro.mycity.datamodel;

import java.io.Serializable;

/**
 * One image of a shop, poll or poll answer. Image type 0 is a plain image, 10 an advert image and
 * 100 a video thumbnail. Flag 1 marks a local image still to be uploaded (imageFullPath is its
 * file); 0 an image already on the server (imageName, imageDownloadPath).
 * Serializable, because image lists travel in Intent extras.
 */
public class CShopImage implements Serializable {
	private static final long serialVersionUID = -2417391235613372519L;

	private int			imageSeqNo;			//	image id
	private int			imageType;			//	0: image, 10: advert, 100: video
	private String		imageTitle;			//	title
	private String		imageName;			//	server file name (cached under this name)
	private String		imageDownloadPath;	//	download url
	private String		imageFullPath;		//	local file path
	private String		imageUrl;			//	link of the image
	private String		imagePhone;			//	phone of the image
	private String		imageEmail;			//	e-mail of the image
	private int			imageWidth;
	private int			imageHeight;
	private int			flag;				//	1: to upload, 0: on the server

	public int getImageSeqNo() { return imageSeqNo; }
	public void setImageSeqNo(int imageSeqNo) { this.imageSeqNo = imageSeqNo; }

	public int getImageType() { return imageType; }
	public void setImageType(int imageType) { this.imageType = imageType; }

	public void setImageTitle(String imageTitle) { this.imageTitle = imageTitle; }

	public String getImageName() { return imageName; }
	public void setImageName(String imageName) { this.imageName = imageName; }

	public String getImageDownloadPath() { return imageDownloadPath; }
	public void setImageDownloadPath(String imageDownloadPath) { this.imageDownloadPath = imageDownloadPath; }

	public String getImageFullPath() { return imageFullPath; }
	public void setImageFullPath(String imageFullPath) { this.imageFullPath = imageFullPath; }

	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

	public String getImagePhone() { return imagePhone; }
	public void setImagePhone(String imagePhone) { this.imagePhone = imagePhone; }

	public String getImageEmail() { return imageEmail; }
	public void setImageEmail(String imageEmail) { this.imageEmail = imageEmail; }

	public void setImageWidth(int imageWidth) { this.imageWidth = imageWidth; }

	public void setImageHeight(int imageHeight) { this.imageHeight = imageHeight; }

	public int getFlag() { return flag; }
	public void setFlag(int flag) { this.flag = flag; }
}
