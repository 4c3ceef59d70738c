/*
 * Kinds of item a restore can recover, or ALL of them.
 */
package com.lorlanix.restore.ngbackup.common;

public enum ItemToRecover {
    ALL, MESSAGE, DOCUMENT;
}
