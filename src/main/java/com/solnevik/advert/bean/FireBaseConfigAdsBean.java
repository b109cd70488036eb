package com.solnevik.advert.bean;

/** The ad config that initAndroidSdk hands, as JSON, to the ad module. */
public class FireBaseConfigAdsBean {
}
