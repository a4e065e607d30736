package com.ralnerex.android.xms;

public final class R {
}
