package com.ralnerex.sdk.network;

/**
 * This class has no members and no behaviour of its own.
 */
final class Reserved {
}
