/*
 * Holds one mutable value of any type, null until set.
 */
package refs

class ValueRef {
    var value: Any? = null
}
