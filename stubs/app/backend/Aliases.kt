// Stand-in names: the app's Kotlin files name the AmneziaWG backend classes under app.backend.
package app.backend

typealias AwgBackend = N4.c_2
typealias DefaultAwgBackend = N4.g_2
typealias Backend = N4.e_2
typealias Tunnel = N4.j_2
