package com.raldedor.mobilemonitor.engine

/** Uma leitura de localização: instante (ms), coordenadas e precisão em metros. */
data class Fix(val time: Long, val lat: Double, val lon: Double, val accuracy: Double)
