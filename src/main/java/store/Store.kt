/*
 * Declares two empty marker interfaces that have no members.
 */
package store

interface StoreHandle

interface StoreSource
