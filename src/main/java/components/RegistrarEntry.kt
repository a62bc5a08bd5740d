/*
 * Pairs a registrar's kind number with its name.
 */
package components

class RegistrarEntry(val kind: Int, val name: String)
