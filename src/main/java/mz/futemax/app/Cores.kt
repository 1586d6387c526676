package mz.futemax.app

import androidx.compose.ui.graphics.Color

// Paleta da app; fundo e lima têm os mesmos valores em res/values/colors.xml.
val fundo = Color(0xFF0B0F14)
val cartao = Color(0xFF151B23)
val cartaoAlto = Color(0xFF1E2631)
val borda = Color(0xFF2A3441)
val texto = Color(0xFFF2F5F8)
val cinza = Color(0xFF8C98A6)
val lima = Color(0xFFC6F432)
val vermelho = Color(0xFFE5484D)
