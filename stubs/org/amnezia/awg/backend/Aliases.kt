// Stand-in names: the AmneziaWG library's Backend and Tunnel, declared under R8's names in N4.
package org.amnezia.awg.backend

typealias Backend = N4.e_2
typealias Tunnel = N4.j_2
