/*
 * Receives each smiley during registration and records it in the manager's tries and maps; only
 * onSmileyAdded also lists the code in codes.
 */
package com.ralnerex.android.xms.smiley;

final class SmileyRegistrar implements SmileyListener {
    final SmileyManager manager;

    SmileyRegistrar(SmileyManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSmileyAdded(char code, String text) {
        register(code, text, true);
    }

    @Override
    public final void onHiddenSmiley(char code, String text) {
        register(code, text, false);
    }

    private void register(char code, String text, boolean detected) {
        String codeString = String.valueOf(code);
        if (detected) {
            manager.codes.add(codeString);
        }
        // The resource name is the code's char value as four lowercase hex digits, so 'A' (65)
        // gives "0041". getIdentifier returns 0 when no raw resource has that name.
        String codeHex = String.format("%04x", (int) code);
        int resId = manager.resources.getIdentifier(codeHex, "raw", manager.packageName);
        manager.codeToResId.put(codeString, resId);
        manager.codeTrie.addKeyword(codeString);
        // A text registered twice keeps the later code.
        manager.textToCode.put(text, codeString);
        manager.codeToText.put(codeString, text);
        manager.textTrie.addKeyword(text);
    }
}
