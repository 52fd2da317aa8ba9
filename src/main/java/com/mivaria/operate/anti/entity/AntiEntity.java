/*
 * Holds one heartbeat response. isSuccess accepts a body whose result is not empty, and parse then
 * fills the fields from the JSON it is given. Each tip gets a fixed level chosen by its key. The
 * getters return the parsed values as they are; before parse runs, numbers are 0 and objects are
 * null.
 */
package com.mivaria.operate.anti.entity;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * A heartbeat answer's result: the seconds until the next heartbeat, the heartbeat token, the
 * player's age, and the tips, style and bubble to show.
 */
public class AntiEntity implements ResponseModel {
    private int code;
    private int duration;
    private String token;
    private int age;
    private TipEntity forceTip;
    private TipEntity contentTip;
    private TipEntity limitTip;
    private TipEntity warnTip;
    private TipEntity noticeTip;
    private StyleEntity style;
    private BubbleEntity bubble;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // Only a non-empty result is required; neither the status code nor a code in the body is
        // checked, whereas GiftBubbleModel also requires code 0.
        return new JSONLint().notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject json) {
        // A null object leaves every field as it was, so an instance that is reused keeps the
        // values it parsed before.
        if (json == null) {
            return;
        }
        // The opt getters never throw: a missing number reads as 0 and a missing token as an empty
        // string.
        code = json.optInt("code");
        duration = json.optInt("duration");
        token = json.optString("token");
        age = json.optInt("age");
        // The level comes from the key, not from the JSON: force_tip and limit_tip are FORCE,
        // content_tip and warn_tip are WARN, and notice_tip is NOTICE. An absent key gives a null
        // tip.
        forceTip = TipEntity.parse(json.optJSONObject("force_tip"), TipEntity.FORCE);
        contentTip = TipEntity.parse(json.optJSONObject("content_tip"), TipEntity.WARN);
        limitTip = TipEntity.parse(json.optJSONObject("limit_tip"), TipEntity.FORCE);
        warnTip = TipEntity.parse(json.optJSONObject("warn_tip"), TipEntity.WARN);
        noticeTip = TipEntity.parse(json.optJSONObject("notice_tip"), TipEntity.NOTICE);
        // style is always a new, empty StyleEntity, whatever the JSON holds.
        style = new StyleEntity();
        JSONObject bubbleJson = json.optJSONObject("bubble");
        // bubble stays null when the key is missing or does not hold an object.
        bubble = bubbleJson == null ? null : new BubbleEntity(bubbleJson);
    }

    public int getCode() {
        return code;
    }

    public int getDuration() {
        return duration;
    }

    public String getToken() {
        return token;
    }

    public int getAge() {
        return age;
    }

    public TipEntity getForceTip() {
        return forceTip;
    }

    public TipEntity getContentTip() {
        return contentTip;
    }

    public TipEntity getLimitTip() {
        return limitTip;
    }

    public TipEntity getWarnTip() {
        return warnTip;
    }

    public TipEntity getNoticeTip() {
        return noticeTip;
    }

    public StyleEntity getStyle() {
        return style;
    }

    public BubbleEntity getBubble() {
        return bubble;
    }
}
