package com.ixreno.core
