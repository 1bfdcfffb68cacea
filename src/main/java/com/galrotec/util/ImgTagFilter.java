package com.galrotec.util;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 功能：将xhtml中的img标签替换成指向本地图片的标签，不处理javascript事件和css样式 */
public class ImgTagFilter {

	private static String CLICKACTION = "AndroidRss.showImage";
	/** <img> 标签的正则表达式 */
	private static final Pattern IMG_PATTERN = Pattern.compile(
			"<img(?:\\s+.*?)(src\\s*=\\s*(?:'|\")(.*?)(?:'|\"))(?:.*?)>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static void main(String[] args) throws Exception {
		String strURL = "http://news.sina.com.cn/c/2012-01-14/023123797504.shtml";
		ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
		Util.downloadHTML(strURL, byteOs);

		String html = byteOs.toString("gb2312"); // 下载到的网页内容
		ArrayList<String> imageSrcs = new ArrayList<String>();
		ArrayList<String> imageNames = new ArrayList<String>();

		System.out.println(rewriteImgTag(html, "/Android/", imageSrcs,
				imageNames));
		Util.downloadImages(strURL, "c:\\test\\", imageSrcs, imageNames);
		System.out.println(imageSrcs);
		System.out.println(imageNames);
	}

	/**
	 * 将html中的img标签替换成指向本地图片的标签
	 * 
	 * @param html
	 *            要替换的字符串
	 * @param newImagePath
	 *            本地图片路径前缀，图片名称直接接在其后
	 * @param imageSrcs
	 *            里面要添加相应的的图片地址
	 * @param imageNames
	 *            里面要添加相应的的图片名称
	 * @return 替换后的字符串
	 */
	public static String rewriteImgTag(String html, String newImagePath,
			Collection<String> imageSrcs, Collection<String> imageNames) {

		StringBuilder sb = new StringBuilder(); // 生成替换后的html整体字符串
		Matcher matcher = IMG_PATTERN.matcher(html);
		int start = 0;
		while (matcher.find()) {
			// 1、将前一个图片到当前图片之间html内容生成后截取字符串
			int end = matcher.start(1);
			sb.append(html.substring(start, end));

			// 2、将当前图片地址进行处理
			int imagesrcStart = matcher.start(2); // 当前图片地址开始位置
			int imagesrcEnd = matcher.end(2); // 当前图片地址结束位置
			String imageSrc = decodeHTML(html.substring(imagesrcStart,
					imagesrcEnd));
			String imageName = getImageName(imageSrc);

			// 3、将imageSrc对应的图片加入到列表中
			if (imageSrcs != null && imageNames != null && imageName != null
					&& !"".equals(imageName)) {
				imageSrcs.add(imageSrc);
				imageNames.add(imageName);
				sb.append(" onclick=\"" + CLICKACTION + "('");
				// a JS string inside a double-quoted attribute: escape for both
				sb.append(imageSrc.replace("\\", "\\\\").replace("'", "\\'")
						.replace("&", "&amp;").replace("\"", "&quot;"));
				sb.append("');\" ");
			}

			// 4、将imgsrc=XXXX替换成imgsrc=/ ANDROID /XXXX
			sb.append(html.substring(end, imagesrcStart));
			sb.append(newImagePath + imageName);

			// 5、将当前指针指向下一个img标签
			sb.append(html.substring(imagesrcEnd, matcher.end()));
			start = matcher.end();
		}
		// 将当前最后一个img标签生成的字符串，紧接着的字符串，也加入到新串中
		sb.append(html.substring(start));
		return sb.toString();
	}

	/**
	 * 取得完整url地址中的图片名称 <br>
	 * 如 http://sh.sinaimg.cn/2011/1209/U392P13DT20111209222055.jpg 取得 <br>
	 * U392P13DT20111209222055.jpg
	 * 
	 * @param imageUrl
	 *            图片的完整url地址，名称部分在此进行urldecode解码
	 * @return 直接返回字符串
	 */
	public static String getImageName(String imageUrl) {
		String result;
		if (imageUrl == null) {
			result = imageUrl;
		} else {
			int index1 = imageUrl.lastIndexOf("/"); // 最后一个斜杆字符的位置
			int index2 = imageUrl.lastIndexOf("%2F"); // 最后一个%2F字符开始位置
			int index = Math.max(index1, index2);

			if (index > 1) {
				result = imageUrl.substring(index + ((index != index1) ? 3 : 1));
				try {
					result = URLDecoder.decode(result);
				} catch (IllegalArgumentException e) {
					// a '%' not followed by two hex digits: keep the name undecoded
				}
				// get rid of malformed url where url ends but there's ?xxxx name
				// value pair without &
				if (result.indexOf('?') > 0)
					result = result.substring(0, result.indexOf('?'));
			} else
				result = imageUrl;
			result = lastPathSegment(result);
		}
		return result;
	}

	/**
	 * 只保留名称中最后一个路径分隔符之后的部分，"." 和 ".." 返回空字符串
	 */
	private static String lastPathSegment(String name) {
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String segment = name.substring(index + 1);
		if (".".equals(segment) || "..".equals(segment)) {
			return "";
		}
		return segment;
	}

	/**
	 * 将字符串里面的&amp;转换成&符号
	 * 
	 * @param imageUrl
	 *            字符串
	 * @return 处理后返回后的字符串
	 */
	public static String decodeHTML(String imageUrl) {
		if (imageUrl == null) {
			return null;
		} else {
			return imageUrl.replace("&amp;", "&");
		}
	}

	public static String getCLICKACTION() {
		return CLICKACTION;
	}

	public static void setCLICKACTION(String clickAction) {
		CLICKACTION = clickAction;
	}
}
