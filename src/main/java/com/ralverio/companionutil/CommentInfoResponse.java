/*
 * Reuses CommentInfo's whole parse; because the instanceof test there sees this subclass even
 * during construction, the accepted type number becomes 46 rather than 44.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * プレイステーションアプリのコメント情報を格納するためのレスポンスごとのクラスです。
 */
public class CommentInfoResponse extends CommentInfo {

	/**
	 * コンストラクタ<br>
	 *
	 * @param buffer セットされたByteBuffer
	 */
	public CommentInfoResponse(ByteBuffer buffer) throws CompanionException {
		super(buffer);
	}
}
