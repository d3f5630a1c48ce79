package com.beldevio.android.appexe.core.pages;

/**
 * Doubly linked list implementation used for internal page management
 */
public class PageNode {
    private PageNode previous = null;
    private PageNode next = null;
    private String name;

    public PageNode(String name) {
        previous = null;
        this.name = name;
    }

    /**
     * Overwrites next. A node that was linked after this one leaves the chain, but its previous
     * still points here.
     */
    public void addChild(PageNode node) {
        node.previous = this;
        this.next = node;
    }

    /**
     * Walks to the tail on every call, so the cost of appending grows with list length.
     */
    public void linkChild(PageNode node) {
        if (this.next != null) {
            PageNode last = this.next;
            while (last.next != null)
                last = last.next;
            node.previous = last;
            last.next = node;
        } else {
            node.previous = this;
            this.next = node;
        }
    }

    /**
     * Returns this node when nothing follows it.
     */
    public PageNode getLast() {
        if (this.next != null) {
            PageNode last = this.next;
            while (last.next != null) {
                last = last.next;
            }
            return last;
        }
        return this;
    }

    public PageNode getParent() {
        return previous;
    }

    public String getName() {
        return name;
    }

    /**
     * The node linked after this one, or null at the end of the chain.
     */
    public PageNode getChild() {
        return next;
    }

    /**
     * Steps back from this node: its parent lets go of it, and the parent is returned. At the root
     * nothing changes and null is returned.
     */
    public PageNode goBack() {
        if (previous == null) {
            return null;
        }
        if (previous.next == this) {
            previous.clearChild();
        }
        return previous;
    }

    /**
     * Only this side of the link is cut, so the detached node keeps its previous reference.
     */
    public void clearChild() {
        next = null;
    }

}
