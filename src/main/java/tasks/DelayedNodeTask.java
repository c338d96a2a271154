/*
 * A Runnable bound to one accessibility-tree root, fixed at construction. When run it steps
 * through the dialog in a fixed order and reads the hostname from the service's shared dotValue at
 * that moment, not at construction.
 */
package tasks;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import com.fennetix.androidapp.Services.MyAccessibilityService;

/**
 * On the Private DNS screen: chooses the hostname option, fills the field with dotValue and taps
 * Save.
 */
public final class DelayedNodeTask implements Runnable {
    public final MyAccessibilityService service;
    public final AccessibilityNodeInfo root;

    public DelayedNodeTask(MyAccessibilityService service, AccessibilityNodeInfo root) {
        this.service = service;
        this.root = root;
    }

    @Override
    public final void run() {
        service.clickByText("Private DNS provider hostname", root);
        AccessibilityNodeInfo field = findEditable(root);
        if (field != null) {
            Bundle args = new Bundle();
            args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, MyAccessibilityService.dotValue.get());
            field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
        }
        service.clickByText("Save", root);
    }

    /**
     * Depth-first and pre-order: a node is checked before its children and the first editable
     * match wins; null children end at the null check.
     */
    public static AccessibilityNodeInfo findEditable(AccessibilityNodeInfo node) {
        if (node == null) return null;
        if (node.isEditable()) return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findEditable(node.getChild(i));
            if (found != null) return found;
        }
        return null;
    }
}
