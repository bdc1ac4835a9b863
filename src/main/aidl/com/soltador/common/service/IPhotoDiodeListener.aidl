package com.soltador.common.service;

/**
 * Listener list the service keeps for units with photo diodes; this unit has none, so nothing is
 * sent through it.
 */
interface IPhotoDiodeListener {
}
