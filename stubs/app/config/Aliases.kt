// Stand-in names: the app's Kotlin files name the AmneziaWG config library's Config under app.config.
package app.config

typealias Config = O4.b_2
typealias ConfigResult = O4.b_2
