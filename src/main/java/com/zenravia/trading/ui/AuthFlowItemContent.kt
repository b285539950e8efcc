/*
 * Draws the sign-in area as one lazy list item: a brand mark aligned to the start, a fixed 34dp
 * gap, then the form that matches state.authScreen. The login form is drawn bare, while every
 * other auth screen sits inside one rounded card with a faint mint border. Each form gets the same
 * view model, and the class only reads the state it was built with.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenravia.trading.AppSessionViewModel
import com.zenravia.trading.AppUiState
import com.zenravia.trading.AuthScreen
import com.zenravia.trading.ui.theme.Mint

internal class AuthFlowItemContent(
    private val state: AppUiState,
    private val viewModel: AppSessionViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            BrandMark()
        }
        Spacer(Modifier.height(34.dp))
        // Login is checked first so the login form never gets the card around it.
        if (state.authScreen == AuthScreen.Login) {
            LoginForm(viewModel)
        } else {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = CardBackground),
                border = BorderStroke(1.dp, Mint.copy(alpha = 0.22f)),
            ) {
                // The when must cover every AuthScreen value, so a new screen needs a branch here
                // as well.
                when (state.authScreen) {
                    AuthScreen.Register -> RegisterForm(viewModel)
                    AuthScreen.VerifyOtp -> VerifyForm(viewModel)
                    AuthScreen.ForgotPassword -> ForgotForm(viewModel)
                    AuthScreen.ResetPassword -> ResetForm(viewModel)
                    // Login has already been handled by the outer if, so this branch draws
                    // nothing.
                    AuthScreen.Login -> Unit
                }
            }
        }
    }
}
