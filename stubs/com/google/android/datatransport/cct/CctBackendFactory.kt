// Stand-in for an outside library's class that is not served here: the transport backend factory
// that getFactory("cct") instantiates. It has no behaviour of its own.
package com.google.android.datatransport.cct

class CctBackendFactory
