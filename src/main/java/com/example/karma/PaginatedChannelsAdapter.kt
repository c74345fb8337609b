package com.example.karma

// Only the type of a field that nothing sets; the channel lists use inMemoryAdapter.
class PaginatedChannelsAdapter
