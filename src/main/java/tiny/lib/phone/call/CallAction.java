package tiny.lib.phone.call;

/**
 * What to do with a call. The code is what the entries' and lists' callHandling columns store and
 * what the phone daemon receives; Allow to Offline are numbered as the call handling choices are
 * listed. None is "no handling of its own" (the list's handling applies).
 */
public enum CallAction {
    None(-1),
    Allow(0),
    Hangup(1),
    Ignore(2),
    AnswerAndHangupShort(3),
    AnswerAndHangupMedium(4),
    AnswerAndHangupLong(5),
    AnswerAndHold(6),
    Offline(7),
    IgnoreActive(8);

    public final int code;

    CallAction(int code) {
        this.code = code;
    }

    /**
     * An unknown code gives None.
     */
    public static CallAction fromCode(int code) {
        for (CallAction action : values()) {
            if (action.code == code) {
                return action;
            }
        }
        return None;
    }

    /**
     * True when the call goes on undisturbed.
     */
    public boolean isAllowed() {
        return this == Allow || this == None;
    }
}
