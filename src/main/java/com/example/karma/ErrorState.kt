package com.example.karma

// Ecranul "neactivat": de ce nu se poate incarca lista.
enum class ErrorState { TRIAL_EXPIRED, INVALID_LIST, NO_LIST_UPLOADED, NETWORK_ERROR }
