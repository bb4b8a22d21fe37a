package app.upload;

public enum UploadResult {
	FINISH,			/* 終了 */
	SYSTEM_ERROR,	/* システムエラー発生 */
	NO_UPLOAD_FILE,	/* 指定したファイルがない */
	CANNOT_SEND,	/* 送信できない */
	ABORT,			/* 接続破棄 */
	CANCEL
}
