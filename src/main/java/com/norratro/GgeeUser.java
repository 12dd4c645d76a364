package com.norratro;

/***********************************************************************************************************************
 * Class Name:
 *    GgeeUser
 * Description:
 *    ユーザー情報
 * Remark:
 *   TODO エラーハンドリング
 **********************************************************************************************************************/
public class GgeeUser {
    //-----------------------------
    // 内部変数宣言領域
    //-----------------------------
    /** ユーザー番号*/
    private String mUserNumber;

    /** ニックネーム*/
    private String mNickName;

    /** 誕生日*/
    private String mBirthDay;

    /** 自己紹介文*/
    private String mAbout;

    /** 性別*/
    private String mGender;

    /** 血液型*/
    private String mBloodType;

    //-----------------------------
    // アクセサ領域
    //-----------------------------

    /**
     * セッター
     *
     * @param userNumber ユーザー番号
     * @param nickName ニックネーム
     * @param birthDay 誕生日
     * @param about 自己紹介文
     * @param gender 性別
     * @param bloodType 血液型
     */
    void set(final String userNumber, final String nickName, final String birthDay, final String about,
			final String gender, final String bloodType){
        // Assigns every field at once, so a null argument clears that field. The public getters
        // return null until this has run.
        mUserNumber = userNumber;
        mNickName = nickName;
        mBirthDay = birthDay;
        mAbout = about;
        mGender = gender;
        mBloodType = bloodType;
    }

    /**
     * アクセストークンのユーザー情報を取得します
     *
     * @param token ユーザーアクセストークン
     * @param listener {@link GgeeUserOnUserListener}
     */
	public static void getOnUser(String token, GgeeUserOnUserListener listener) {
    	// Returns at once and does not wait. The lookup runs on a new UserThread with operation
    	// code 0, and nothing is returned from here.
    	new UserThread(0, token, listener).start();
	}


    /**
     * ユーザー情報を任意のuserNumberとアクセストークンから取得します
     *
     * @param userNo ユーザー番号
     * @param token ユーザーアクセストークン
     * @param listener {@link GgeeUserOnUserListener}
     */
	public static void getOnUser(final String userNo, final String token,
			final GgeeUserOnUserListener listener) {
    	// Same as the other getOnUser overload, but uses operation code 1 and also passes the
    	// access token.
    	new UserThread(1, token, userNo, listener).start();
	}

    /** 友達一覧を取得する
     *
     * @param token ユーザーアクセストークン
     * @param startIndex 取得を開始する順番のインデックス値
     * @param count 取得数
     * @param listener {@link GgeeUserOnUserListener}
     */
	public void getFriendsOnUser(final String token, final int startIndex,
			final int count, final GgeeUserOnUserListener listener) {
    	// Uses only its arguments, not this user's fields. startIndex and count go to UserThread
    	// (operation code 2) unchecked.
    	new UserThread(2, token, startIndex, count, listener).start();
	}

    //-----------------------------
    // モデルアクセサ領域
    //-----------------------------

    /**
     * ユーザー番号を取得する
     *
     * @return null 未取得
     *
     */
    public String getUid() {
        return mUserNumber;
    }

    /**
     * ニックネームを取得する
     *
     * @return null 未取得
     */
    public String getNickname() {
        return mNickName;
    }

    /**
     * 誕生日を取得する
     *
     * @return null 未取得
     */
    public String getBirthday() {
        return mBirthDay;
    }

    /**
     * 自己紹介文を取得する
     *
     * @return null 未取得
     */
    public String getAboutMe() {
        return mAbout;
    }

    /**
     * 性別を取得する
     *
     * @return null 未取得
     */
    public String getGender() {
        return mGender;
    }

    /**
     * 血液型を取得する
     *
     * @return null 未取得
     */
    public String getBloodType() {
        return mBloodType;
    }

    /**
     * 画像情報を取得します
     *
     * @param picturetype 画像タイプ
     * @param picturesize 画像サイズ
     * @param pictureformat 画像フォーマット
     * @param listener {@link GgeeUserOnImageListener}
     */
    public void getImage(int picturetype, int picturesize,
			int pictureformat, GgeeUserOnImageListener listener) {
    	// Any value outside the PictureType, PictureSize or PictureFormat constants leaves the
    	// matching string null.
    	String type = null;
    	String size = null;
    	String format = null;

    	switch (picturetype) {
    	case PictureType.PROFILE:		type = "profile";		break;
    	case PictureType.EMO_DEFAULT:	type = "emoDefault";	break;
    	case PictureType.EMO_JOY:		type = "emoJoy";		break;
    	case PictureType.EMO_SAD:		type = "emoSad";		break;
    	case PictureType.EMO_ANGER:		type = "emoAnger";		break;
    	case PictureType.EMO_SURPRISE:	type = "emoSurprise";	break;
    	}
    	switch (picturesize) {
    	case PictureSize.SMALL:			size = "small";			break;
    	case PictureSize.SMALLLONG:		size = "smalllong";		break;
    	case PictureSize.MEDIUM:		size = "medium";		break;
    	case PictureSize.LARGE:			size = "large";			break;
    	}
    	switch (pictureformat) {
    	case PictureFormat.JPEG:		format = "jpeg";		break;
    	case PictureFormat.GIF:			format = "gif";			break;
    	case PictureFormat.PNG:			format = "png";			break;
    	}

    	// An unknown type or size ends the call silently: no thread is started and the listener is
    	// never called. An unknown format stays null and is still passed on.
    	if(type == null || size == null) return;


    	// Passes this user with operation code 3. The call returns without waiting for the image.
    	new UserThread(3, this, type, size, format, listener).start();
	}

//-----------------------------
// Class領域
//-----------------------------
    /**
     * 画像タイプ
     */
    public class PictureType {
        /** プロフィール画像 */
        public static final int PROFILE = 0;
        /** 感情画像（通常） */
        public static final int EMO_DEFAULT = 1;
        /** 感情画像（喜び） */
        public static final int EMO_JOY = 2;
        /** 感情画像（悲しみ） */
        public static final int EMO_SAD = 3;
        /** 感情画像（怒り） */
        public static final int EMO_ANGER = 4;
        /** 感情画像（驚き） */
        public static final int EMO_SURPRISE = 5;
    }

	/** 画像サイズ */
	public class PictureSize {
	    /** small */
	    public static final int SMALL = 0;
	    /** smalllong */
	    public static final int SMALLLONG = 1;
	    /** medium */
	    public static final int MEDIUM = 2;
	    /** large */
	    public static final int LARGE = 3;
	}

	/** 画像フォーマット */
	public class PictureFormat {
	    /** jpeg */
	    public static final int JPEG = 0;
	    /** gif */
	    public static final int GIF = 1;
	    /** png */
	    public static final int PNG = 2;
	}
}
