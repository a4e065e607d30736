/*
 * Defines a closed set of numeric event codes as constants; private constructors make these the
 * only instances. Each pairs its number with a special flag and an ordinal taken from a static
 * counter. Twelve codes carry the flag: 100, 101, 200, 205, 210, 215, 220, 225, 230, 235, 507 and
 * 600. The name and the string form are both the decimal number. values() exposes only the codes
 * listed in VALUES, not every constant.
 */
package com.ralnerex.sdk;

import java.util.Enumeration;

import com.ralnerex.util.Enumerations;
import com.ralnerex.util.NamedValue;

/**
 * Numeric event codes, some of them flagged as special
 */
public final class EventCode implements NamedValue {
    /**
     * Built first, so it gets ordinal 0. Declaration order fixes the ordinals, not the numeric
     * value: code390 sits between code201 and code203 and gets ordinal 13.
     */
    public static final EventCode code37 = new EventCode(37);

    /**
     * The two-argument form sets the special flag. The single-argument form, used by most codes,
     * leaves it false.
     */
    public static final EventCode code100 = new EventCode(100, true);

    public static final EventCode code101 = new EventCode(101, true);

    public static final EventCode code102 = new EventCode(102);

    public static final EventCode code103 = new EventCode(103);

    public static final EventCode code104 = new EventCode(104);

    public static final EventCode code105 = new EventCode(105);

    public static final EventCode code106 = new EventCode(106);

    public static final EventCode code107 = new EventCode(107);

    public static final EventCode code108 = new EventCode(108);

    public static final EventCode code109 = new EventCode(109);

    public static final EventCode code200 = new EventCode(200, true);

    public static final EventCode code201 = new EventCode(201);

    public static final EventCode code390 = new EventCode(390);

    public static final EventCode code203 = new EventCode(203);

    public static final EventCode code204 = new EventCode(204);

    public static final EventCode code210 = new EventCode(210, true);

    public static final EventCode code211 = new EventCode(211);

    public static final EventCode code220 = new EventCode(220, true);

    public static final EventCode code221 = new EventCode(221);

    public static final EventCode code230 = new EventCode(230, true);

    public static final EventCode code231 = new EventCode(231);

    public static final EventCode code240 = new EventCode(240);

    public static final EventCode code241 = new EventCode(241);

    public static final EventCode code250 = new EventCode(250);

    public static final EventCode code251 = new EventCode(251);

    public static final EventCode code205 = new EventCode(205, true);

    public static final EventCode code215 = new EventCode(215, true);

    public static final EventCode code225 = new EventCode(225, true);

    public static final EventCode code235 = new EventCode(235, true);

    public static final EventCode code600 = new EventCode(600, true);

    public static final EventCode code601 = new EventCode(601);

    public static final EventCode code602 = new EventCode(602);

    public static final EventCode code245 = new EventCode(245);

    public static final EventCode code255 = new EventCode(255);

    public static final EventCode code271 = new EventCode(271);

    public static final EventCode code275 = new EventCode(275);

    public static final EventCode code281 = new EventCode(281);

    public static final EventCode code285 = new EventCode(285);

    public static final EventCode code290 = new EventCode(290);

    public static final EventCode code291 = new EventCode(291);

    public static final EventCode code295 = new EventCode(295);

    public static final EventCode code300 = new EventCode(300);

    public static final EventCode code301 = new EventCode(301);

    public static final EventCode code302 = new EventCode(302);

    public static final EventCode code303 = new EventCode(303);

    public static final EventCode code314 = new EventCode(314);

    public static final EventCode code317 = new EventCode(317);

    public static final EventCode code202 = new EventCode(202);

    public static final EventCode code500 = new EventCode(500);

    public static final EventCode code501 = new EventCode(501);

    public static final EventCode code502 = new EventCode(502);

    public static final EventCode code503 = new EventCode(503);

    public static final EventCode code504 = new EventCode(504);

    public static final EventCode code505 = new EventCode(505);

    public static final EventCode code506 = new EventCode(506);

    public static final EventCode code507 = new EventCode(507, true);

    public static final EventCode code510 = new EventCode(510);

    public static final EventCode code511 = new EventCode(511);

    public static final EventCode code512 = new EventCode(512);

    public static final EventCode code513 = new EventCode(513);

    public static final EventCode code514 = new EventCode(514);

    public static final EventCode code515 = new EventCode(515);

    /**
     * The last of the 64 declared constants, so its ordinal is 63. It is not in VALUES, so
     * values() does not yield it.
     */
    public static final EventCode code518 = new EventCode(518);

    /**
     * Codes returned by {@link #values()}
     */
    private static final EventCode VALUES[] = {
            code37,
            code100, code101, code102, code103, code104, code105, code106, code107, code108, code300,
            code200, code201, code205, code215, code225, code235, code600, code601, code602,
            code275, code271, code281, code285, code202, code203, code500, code501, code502, code503, code504, code505, code507,
            code506, code511, code512, code513, code514, code515
    };

    /**
     * Reads and increments the static counter as each constant is created, in the textual order of
     * the static fields above. The first constant sees the counter at its default of 0.
     */
    private final int ordinal = instanceCount++;
    private final int code;
    private final boolean special;

    /**
     * Keeps the code and flag as given, with no range check, so any int is accepted.
     */
    private EventCode(final int code, final boolean special) {
        this.code = code;
        this.special = special;
    }

    private EventCode(final int code) {
        this(code, false);
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Check whether this code is flagged as special
     *
     * @return true if it is special
     */
    public final boolean isSpecial() {
        // Reflects only the constructor flag; for example, code200 returns true while code201
        // returns false.
        return this.special;
    }

    /**
     * Get an enumeration over the listed codes
     *
     * @return listed codes
     */
    public static Enumeration values() {
        // Enumerates VALUES, which lists 39 of the 64 constants in its own order: code37, then
        // code100 through code108, then code300, and so on. code109, code210, code390, code510 and
        // code518 are among those left out.
        return Enumerations.enumerationOf(VALUES);
    }

    @Override
    public final String getName() {
        // Formats the number in decimal, so code37 yields "37"; toString gives the same text.
        return String.valueOf(code);
    }

    @Override
    public final String toString() {
        return String.valueOf(code);
    }

    /**
     * Instance counter starts with 0
     */
    private static int instanceCount = 0;

}
