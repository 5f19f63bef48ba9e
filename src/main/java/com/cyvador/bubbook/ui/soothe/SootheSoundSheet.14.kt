package com.cyvador.bubbook.ui.soothe
