package com.cyvador.bubbook.ui.settings
