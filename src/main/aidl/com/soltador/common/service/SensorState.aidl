package com.soltador.common.service;

parcelable SensorState;
